/*
 * Tests that LPAppletDeployer.main installs the files and certificates named by system properties
 * into a throwaway JRE and home folder, then ends with a message box. Each test sets the input
 * properties, runs main on a worker thread through deploy(), presses the final OK, and inspects
 * the files left behind. fakeJre builds the folder layout and redirects java.home, user.home,
 * sun.boot.library.path and java.ext.dirs before each test, and restore puts the saved properties
 * back after it. Input files are written to the temporary folder and passed as file: URIs.
 */
package com.tordafen.appletdeployer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tordafen.error.Gui;
import com.tordafen.error.LPDialog;
import com.tordafen.error.LPDialogDetail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.JDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LPAppletDeployerTest {

	private static final char[] PASSWORD = "changeit".toCharArray();
	/**
	 * Read through the deployer's own bundle, so the tests follow any change to the success text.
	 */
	private static final String SUCCESS = LPAppletDeployer.bundle.getString("install.success.message");
	private static Certificate[] certificates = new Certificate[2];

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Properties saved;
	private File security;

	@BeforeClass
	public static void takeCertificates() throws Exception {
		KeyStore jdk = KeyStore.getInstance(KeyStore.getDefaultType());
		// A null password loads the store without checking its integrity, which is enough to read
		// certificates.
		jdk.load(new FileInputStream(new File(System.getProperty("java.home"), "lib/security/cacerts")), null);
		// Only the first two aliases are taken, so the JDK store must hold at least two entries or
		// nextElement throws.
		Enumeration aliases = jdk.aliases();
		certificates[0] = jdk.getCertificate((String) aliases.nextElement());
		certificates[1] = jdk.getCertificate((String) aliases.nextElement());
	}

	/** Stands in for the JRE that the deployer changes. */
	@Before
	public void fakeJre() throws Exception {
		// The clone keeps the original properties, which restore puts back so the redirected paths
		// cannot leak into later tests.
		saved = (Properties) System.getProperties().clone();
		File javaHome = folder.newFolder("jre");
		security = new File(javaHome, "lib/security");
		security.mkdirs();
		// Two policy URLs already exist, so the deployer's entry is expected to be added as
		// policy.url.3.
		Files.write(new File(security, "java.security").toPath(), "policy.url.1=file:${java.home}/lib/security/java.policy\npolicy.url.2=file:${user.home}/.java.policy\n".getBytes());
		// An empty JKS store saved with PASSWORD lets certificatesAreTrusted reopen it with the
		// same password.
		KeyStore cacerts = KeyStore.getInstance("JKS");
		cacerts.load(null, PASSWORD);
		FileOutputStream out = new FileOutputStream(new File(security, "cacerts"));
		cacerts.store(out, PASSWORD);
		out.close();
		System.setProperty("java.home", javaHome.getPath());
		System.setProperty("user.home", folder.newFolder("home").getPath());
		System.setProperty("sun.boot.library.path", folder.newFolder("bin").getPath());
		System.setProperty("java.ext.dirs", folder.newFolder("ext").getPath());
	}

	@After
	public void restore() {
		System.setProperties(saved);
	}

	private static String read(File file) throws IOException {
		// ISO-8859-1 turns each byte into one char, so the comparisons check the file bytes
		// exactly.
		return new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
	}

	/**
	 * Writes the content into the temporary folder and returns it as a file: URI, the form the
	 * deployer's URL properties are given in.
	 */
	private String url(String name, byte[] content) throws IOException {
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), content);
		return file.toURI().toString();
	}

	private static Thread start() {
		// main blocks in a modal message box, so it runs on the worker thread while the test
		// thread drives the dialogs.
		return Gui.start(new Runnable() {
			public void run() {
				LPAppletDeployer.main(new String[0]);
			}
		});
	}

	/** Runs main, presses OK in the message box that ends it, and returns its message. */
	private static String deploy() throws Exception {
		Thread thread = start();
		// Gui.showing waits until the worker sits in the modal loop, because a dialog closed
		// earlier would never let main return.
		JDialog box = Gui.showing(JDialog.class);
		String message = Gui.message(box);
		Gui.click(box, null);
		assertTrue(Gui.ended(thread));
		return message;
	}

	@Test
	public void appletPolicyIsRegisteredOnce() throws Exception {
		System.setProperty("lp-applets-policy-file-url", url("applet.policy", "grant {};\n".getBytes()));
		assertEquals(SUCCESS, deploy());
		assertEquals(SUCCESS, deploy());
		Properties p = new Properties();
		p.load(new FileInputStream(new File(security, "java.security")));
		assertEquals("file:${user.home}/.tordafen/applets/applet.policy", p.getProperty("policy.url.3"));
		assertNull(p.getProperty("policy.url.4"));
		assertEquals("grant {};\n", read(new File(System.getProperty("user.home"), ".tordafen/applets/applet.policy")));
	}

	@Test
	public void unlimitedStrengthPolicyFollowsJreVersion() throws Exception {
		System.setProperty("lp-unlimited-strength-jurisdiction-policy-file-jre14", url("jre14.jar", "1.4".getBytes()));
		System.setProperty("lp-unlimited-strength-jurisdiction-policy-file-jre15", url("jre15.jar", "1.5".getBytes()));
		File localPolicy = new File(security, "local_policy.jar");
		System.setProperty("java.runtime.version", "1.5.0_22-b03");
		assertEquals(SUCCESS, deploy());
		assertEquals("1.5", read(localPolicy));
		System.setProperty("java.runtime.version", "1.4.2_19-b04");
		assertEquals(SUCCESS, deploy());
		assertEquals("1.4", read(localPolicy));
		localPolicy.delete();
		System.setProperty("java.runtime.version", "17.0.15+6");
		assertEquals(SUCCESS, deploy());
		assertFalse(localPolicy.exists());
	}

	@Test
	public void jniLibraryLandsInBootLibraryPath() throws Exception {
		System.setProperty("lp-jni-pkcs11-library-win32-url", url("pkcs11wrapper.dll", "dll".getBytes()));
		assertEquals(SUCCESS, deploy());
		assertEquals("dll", read(new File(System.getProperty("sun.boot.library.path"), "pkcs11wrapper.dll")));
	}

	@Test
	public void wrapperJarLandsInExtDirs() throws Exception {
		System.setProperty("lp-jar-pkcs11-wrapper-url", url("pkcs11wrapper.jar", "jar".getBytes()));
		String ext = System.getProperty("java.ext.dirs");
		System.setProperty("java.ext.dirs", ext + File.pathSeparator + folder.newFolder("ext2").getPath());
		assertEquals(SUCCESS, deploy());
		assertEquals("jar", read(new File(ext, "pkcs11wrapper.jar")));
	}

	@Test
	public void certificatesAreTrusted() throws Exception {
		System.setProperty("lp-certificate-url-1", url("first.cer", certificates[0].getEncoded()));
		System.setProperty("lp-certificate-entry-name-1", "tordafen");
		String second = url("second.cer", certificates[1].getEncoded());
		System.setProperty("lp-certificate-url-2", second);
		assertEquals(SUCCESS, deploy());
		KeyStore cacerts = KeyStore.getInstance("JKS");
		cacerts.load(new FileInputStream(new File(security, "cacerts")), PASSWORD);
		assertEquals(certificates[0], cacerts.getCertificate("tordafen"));
		assertEquals(certificates[1], cacerts.getCertificate(new URL(second).getFile()));
	}

	@Test
	public void failedStepShowsItsErrorAndStops() throws Exception {
		System.setProperty("lp-jni-pkcs11-library-win32-url", new File(folder.getRoot(), "missing.dll").toURI().toString());
		System.setProperty("lp-certificate-url-1", url("first.cer", certificates[0].getEncoded()));
		// The store's bytes are kept so the final assertion can show the certificate step never
		// changed cacerts after the failure.
		byte[] cacerts = Files.readAllBytes(new File(security, "cacerts").toPath());
		Thread thread = start();
		JDialog dialog = Gui.showing(LPDialog.class);
		assertEquals(LPAppletDeployer.bundle.getString("error.jni.library.install"), Gui.message(dialog));
		assertTrue(Gui.detailText(dialog).startsWith("java.io.FileNotFoundException"));
		// The detail window is modal over the error dialog, so it is closed before the dialog's
		// own OK is pressed.
		Gui.click(Gui.find(LPDialogDetail.class), "OK");
		Gui.click(dialog, "OK");
		assertTrue(Gui.ended(thread));
		assertArrayEquals(cacerts, Files.readAllBytes(new File(security, "cacerts").toPath()));
	}
}
