package com.pb.spectrum.platform.server;

import com.pb.spectrum.platform.server.common.deploy.DeploymentRegistrarImpl;

import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts the server context, then deploys each module Spring XML named on the command line as a child
 * context of the server's. Runs until stopped; the modules are closed first, then the server.
 */
public class ServerMain {
    public static final String SERVER_CONTEXT = "server-context.xml";

    public static void main(String[] args) throws InterruptedException {
        ConfigurableApplicationContext server = new ClassPathXmlApplicationContext(SERVER_CONTEXT);
        // Concurrent, because the shutdown hook walks it on its own thread while main may still be
        // pushing.
        Deque<ConfigurableApplicationContext> modules = new ConcurrentLinkedDeque<>();
        // Registered before any deployment, so modules deployed before a failure or a stop are
        // still closed.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // The last module deployed is the first closed
            modules.forEach(ConfigurableApplicationContext::close);
            server.close();
        }));

        for (String module : args) {
            // push adds at the head, which forEach visits first.
            modules.push(deploy(server, module));
        }
        // A thread joining itself never returns, so only shutdown ends the process.
        Thread.currentThread().join();
    }

    /**
     * Deploys a module: its context is a child of the server's, and gets the post-processors that the
     * server registered with its {@link DeploymentRegistrarImpl}.
     */
    public static ConfigurableApplicationContext deploy(ApplicationContext server, String moduleLocation) {
        // false: the context is not refreshed yet, so the post-processor can be added before the
        // beans are created.
        ClassPathXmlApplicationContext module = new ClassPathXmlApplicationContext(new String[] {moduleLocation}, false, server);
        module.addBeanFactoryPostProcessor(server.getBean(DeploymentRegistrarImpl.class));
        // A failure here, such as a missing properties file, throws BeanCreationException, and no
        // module is returned.
        module.refresh();
        return module;
    }
}
