package com.brarotro.scrittura.commandline;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brarotro.scrittura.ServerTestSupport;
import com.brarotro.workflow.remote.WorkflowStatus;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.BeforeClass;
import org.junit.Test;

import weblogic.common.T3User;

/** Admin's options against a server started in the test. */
public class AdminTest {

	private static final String LOGIN = "admin/admin@localhost:" + ServerTestSupport.PORT;

	@BeforeClass
	public static void server() throws Exception {
		ServerTestSupport.start();
	}

	private static String admin(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		System.setOut(new PrintStream(text, true));
		try {
			new Admin(args);
		} finally {
			System.setOut(out);
		}
		return text.toString();
	}

	@Test
	public void workflowControl() {
		admin(LOGIN, "-wfstop");
		assertFalse(WorkflowStatus.isMessageProcessingRunning());
		admin(LOGIN, "-wfstart");
		assertTrue(WorkflowStatus.isMessageProcessingRunning());
	}

	@Test
	public void checkConfigPrintsTheServersReport() {
		assertTrue(admin(LOGIN, "-checkConfig").contains("Check: Throttles"));
	}

	@Test
	public void encrypt() {
		assertTrue(admin("-encrypt", "admin").contains("Encrypted password: WVdSdGFXNGdJQT09"));
	}

	@Test
	public void remoteHomeServesTheRightPasswordOnly() throws Exception {
		Hashtable env = new Hashtable();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "weblogic.jndi.WLInitialContextFactory");
		env.put(Context.PROVIDER_URL, "t3://localhost:" + ServerTestSupport.PORT);
		env.put(Context.SECURITY_CREDENTIALS, new T3User("admin", "admin"));
		ScritturaAdminHome home = (ScritturaAdminHome) new InitialContext(env).lookup("ejb.ScritturaAdmin");
		home.create().wfStart();
		assertTrue(WorkflowStatus.isMessageProcessingRunning());
		env.put(Context.SECURITY_CREDENTIALS, new T3User("admin", "wrong"));
		try {
			new InitialContext(env);
			throw new AssertionError("wrong password accepted");
		} catch (AuthenticationException expected) {
		}
	}
}
