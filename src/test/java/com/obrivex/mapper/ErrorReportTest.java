/*
 * Starts the app, runs a GreenMail SMTPS server in a class loader of its own, throws an exception
 * on the FX thread, and checks both the mailed report and the Error alert. It then throws one from
 * a plain thread and checks that alert too. Every GreenMail and JavaMail call goes through
 * reflection, because those classes come from the separate loader and are not the types this class
 * was compiled against. Certificate trust is set before any connection, and the server starts
 * before the exception and stops in a finally block.
 */
package com.obrivex.mapper;

import static com.obrivex.mapper.TestApp.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.cert.X509Certificate;

import javafx.application.Platform;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.Test;

/**
 * An uncaught exception shows its alert and is mailed, here to GreenMail on this machine,
 * where the test run's mapper.mail.host and mapper.mail.port settings point the report.
 */
class ErrorReportTest {

    @Test
    void uncaughtExceptionShowsAnAlertAndMailsTheReport() throws Exception {
        TestApp.start();
        // Must come before the report is sent, so the SMTPS handshake with GreenMail succeeds.
        trustAnyServer();
        // GreenMail gets JavaMail classes of its own: in this class loader their one default
        // session belongs to the program's MailSender.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {jar(GreenMail.class), jar(javax.mail.Session.class),
                jar(javax.activation.DataHandler.class), jar(org.slf4j.LoggerFactory.class)}, ClassLoader.getPlatformClassLoader())) {
            Class<?> setupClass = loader.loadClass("com.icegreen.greenmail.util.ServerSetup");
            Class<?> configClass = loader.loadClass(GreenMailConfiguration.class.getName());
            Class<?> mailClass = loader.loadClass(GreenMail.class.getName());
            // Integer.getInteger gives null when mapper.mail.port is unset, and passing null for
            // the int parameter makes newInstance throw, so the run needs both properties.
            Object setup = setupClass.getConstructor(int.class, String.class, String.class)
                    .newInstance(Integer.getInteger("mapper.mail.port"), System.getProperty("mapper.mail.host"), "smtps");
            Object config = configClass.getMethod("withDisabledAuthentication")
                    .invoke(configClass.getMethod("aConfig").invoke(null));
            Object greenMail = mailClass.getConstructor(setupClass).newInstance(setup);
            mailClass.getMethod("withConfiguration", configClass).invoke(greenMail, config);
            mailClass.getMethod("start").invoke(greenMail);
            try {
                // Thrown on the FX thread, so it reaches the uncaught-exception handling and never
                // the test thread.
                Platform.runLater(() -> {
                    throw new IllegalStateException("report me");
                });
                // Waits up to 20 seconds for one message; false fails the test.
                assertTrue((Boolean) mailClass.getMethod("waitForIncomingEmail", long.class, int.class).invoke(greenMail, 20000L, 1));
                Object message = ((Object[]) mailClass.getMethod("getReceivedMessages").invoke(greenMail))[0];
                assertEquals("Exception logs", message.getClass().getMethod("getSubject").invoke(message));
                Method getBody = loader.loadClass("com.icegreen.greenmail.util.GreenMailUtil")
                        .getMethod("getBody", loader.loadClass("javax.mail.Part"));
                String body = (String) getBody.invoke(null, message);
                assertTrue(body.contains("java.lang.IllegalStateException: report me"));
                assertTrue(body.contains("Version: "));
            } finally {
                // Runs even when an assertion fails, so the server's port is freed.
                mailClass.getMethod("stop").invoke(greenMail);
            }
        }

        // The first alert is still open after the mail checks. Its content text is the exception's
        // message, and its text area holds the stack trace.
        Window alert = TestApp.window("Error");
        fx(() -> {
            DialogPane pane = (DialogPane) alert.getScene().getRoot();
            assertEquals("report me", pane.getContentText());
            assertTrue(((TextArea) pane.getContent()).getText().contains("IllegalStateException"));
            ((Stage) alert).close();
        });

        // An exception from a thread outside FX must also raise an alert carrying its own message.
        new Thread(() -> {
            throw new IllegalStateException("from a worker");
        }).start();
        Window workerAlert = TestApp.window("Error");
        fx(() -> {
            assertEquals("from a worker", ((DialogPane) workerAlert.getScene().getRoot()).getContentText());
            ((Stage) workerAlert).close();
        });
    }

    /**
     * The jar or class folder each class was loaded from, giving the separate loader its path.
     */
    private static URL jar(Class<?> type) {
        return type.getProtectionDomain().getCodeSource().getLocation();
    }

    /**
     * GreenMail's certificate is its own.
     */
    private static void trustAnyServer() throws Exception {
        SSLContext trustAll = SSLContext.getInstance("TLS");
        trustAll.init(null, new TrustManager[] {new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        // Installed as the JVM-wide default, so every later connection that takes the default
        // context uses it for the rest of the run.
        SSLContext.setDefault(trustAll);
    }
}
