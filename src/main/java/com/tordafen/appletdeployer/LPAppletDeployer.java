/*
 * Prepares the running Java runtime for signed applets through a single main method that runs up
 * to five optional steps in a fixed order, each enabled by a system property. The steps register
 * and download an applet policy file, replace the unlimited-strength jurisdiction policy jar, copy
 * a native library and a wrapper jar, and add certificates to the runtime's trust store. The steps
 * share one set of stream variables, which each step's finally block closes. A failure shows an
 * error dialog and ends main, so the later steps never run. Only a full pass reaches the success
 * dialog.
 */
package com.tordafen.appletdeployer;

import com.tordafen.error.LPDialog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

public class LPAppletDeployer {
	public static final ResourceBundle bundle;

	static {
		// This static block comes before TITLE in the source, and static initializers run in that
		// order, so TITLE at its later declaration can already read bundle.
		bundle = ResourceBundle.getBundle("com.tordafen.appletdeployer.Internationalization");
	}
	
	private static final String APPLET_POLICY_FILE_URL_PROPERTY = "lp-applets-policy-file-url";
	private static final String URL_JNI_PKCS11_LIBRARY_WIN32_PROPERTY = "lp-jni-pkcs11-library-win32-url";
	/**
	 * The prefix gets a counter appended, starting at 1, for example lp-certificate-url-1, then
	 * lp-certificate-url-2.
	 */
	private static final String URL_CERTIFICATE_PROPERTY = "lp-certificate-url-";
	private static final String ENTRY_NAME_CERTIFICATE_PROPERTY = "lp-certificate-entry-name-";
	private static final String URL_UNLIMITED_STRENGTH_JURISDICTION_POLICY_FILE_PROPERTY_JRE14 = "lp-unlimited-strength-jurisdiction-policy-file-jre14";
	private static final String URL_UNLIMITED_STRENGTH_JURISDICTION_POLICY_FILE_PROPERTY_JRE15 = "lp-unlimited-strength-jurisdiction-policy-file-jre15";
	private static final String URL_JAR_PKCS11_WRAPPER_PROPERTY = "lp-jar-pkcs11-wrapper-url";

	private static final String TITLE = bundle.getString("application.title");
	/**
	 * The same password loads cacerts and stores it again, so the rewritten store keeps the
	 * password it had.
	 */
	private static final char[] JRE_KEYSTORE_PASSWORD = "changeit".toCharArray();
	
	// Policy URL registered in java.security; also gives the local path of the applet policy file
	private static final String SECURITY_POLICY_URL_KEY = "file:${user.home}/.tordafen/applets/applet.policy";
	
	private static final String separator = System.getProperty("file.separator");
	
	public static void main(String[] args) {
		FileOutputStream fos = null;
		FileInputStream fis = null;
		InputStream is = null;
		
		// When this property is absent, the java.security file is left unchanged and no policy
		// file is downloaded.
		String urlAppletPolicyFile = System.getProperty(APPLET_POLICY_FILE_URL_PROPERTY);
		if (urlAppletPolicyFile != null)
		{
			File javaSecurityFile = new File(System.getProperty("java.home"), "lib" + separator + "security" + separator + "java.security");
			try
			{
				// Find the policy.url.X entry already described in java.security
				Properties p = new Properties();
				// Properties parsing reads java.security as key=value pairs, which lets the scan
				// below look up the numbered policy.url keys.
				fis = new FileInputStream(javaSecurityFile);
				p.load(fis);
				fis.close();
				boolean exist = false;
				// The scan stops at the first missing index, and i is then reused as the number of
				// the new entry. For example, if policy.url.1 and policy.url.2 exist and neither
				// matches, i ends at 3 and policy.url.3 is appended.
				int i = 1;
				String policyURL = p.getProperty("policy.url." + i);
				while(policyURL != null)
				{
				    // The comparison is literal, with ${user.home} left unexpanded on both sides,
				    // so the entry counts as present only if it was written in this exact form.
				    if (policyURL.equalsIgnoreCase(SECURITY_POLICY_URL_KEY))
				    {
				    	exist = true;
				        break;
				    }
				    i++;
				    policyURL = p.getProperty("policy.url." + i);
				}
				
				if (!exist)
				{
					// add applet.policy file entry to java.security
					fos = new FileOutputStream(javaSecurityFile, true);
					
					// Properties.load reads ISO 8859-1, so the appended lines are written in the
					// same encoding.
					BufferedWriter w = new BufferedWriter(new OutputStreamWriter(fos, "8859_1"));
					
					// We are at the end of the file : add the comment.
					w.newLine();
					w.write("# Acme Applets policy file");
					w.newLine();
					
					w.write("policy.url." + i + "="+SECURITY_POLICY_URL_KEY);
					w.newLine();
					w.flush();
					fos.close();
				}
				
				String userDirectory = System.getProperty("user.home");
				// The local copy path comes from the same constant. The first slash comes after
				// "file:" and the last slash comes before the file name, so the directory part is
				// "/.tordafen/applets", appended to user.home, and the file name is
				// "applet.policy".
				int begin = SECURITY_POLICY_URL_KEY.indexOf("/");
				int end = SECURITY_POLICY_URL_KEY.lastIndexOf("/");
				String extractPath = SECURITY_POLICY_URL_KEY.substring(begin, end);
				File appletDirectory = new File(userDirectory + extractPath);
				// The result of mkdirs is ignored. If the directory cannot be created, the
				// FileOutputStream below throws and the error dialog appears.
				appletDirectory.mkdirs();
				File newAppletPolicyFile = new File(appletDirectory, SECURITY_POLICY_URL_KEY.substring(end+1, SECURITY_POLICY_URL_KEY.length()));
				System.out.println(newAppletPolicyFile.getAbsolutePath());
				
				URL urlAppletPolicy = new URL(urlAppletPolicyFile);
				is = urlAppletPolicy.openStream();
				// Any earlier copy of the policy file is overwritten with the downloaded bytes.
				fos = new FileOutputStream(newAppletPolicyFile);

				byte [] buffer = new byte [1024];

				int length;
				while ((length = is.read (buffer)) != -1 )
					fos.write (buffer, 0, length);

				fos.flush();
			}
			catch (Exception ex)
			{
				LPDialog.showMessageDialog(null, bundle.getString("error.java.policy.update"), TITLE, JOptionPane.ERROR_MESSAGE, ex);
				// Returning here skips every later step and the success message.
				return;
			} finally {
				try { if (is != null) is.close(); } catch (IOException e) {}
				try { if (fis != null) fis.close(); } catch (IOException e) {}
				try { if (fos != null) fos.close(); } catch (IOException e) {}
			}
		}
		
		String urlUnlimitedJurisdictionPolicy = null;
		// Only version strings starting with 1.4 or 1.5 select a property. Any other runtime
		// leaves the URL null and skips this step.
		String javaRuntimeVersion = System.getProperty("java.runtime.version");
		if (javaRuntimeVersion.startsWith("1.4")) {
			urlUnlimitedJurisdictionPolicy = System.getProperty(URL_UNLIMITED_STRENGTH_JURISDICTION_POLICY_FILE_PROPERTY_JRE14);
		}
		else if (javaRuntimeVersion.startsWith("1.5")) {
			urlUnlimitedJurisdictionPolicy = System.getProperty(URL_UNLIMITED_STRENGTH_JURISDICTION_POLICY_FILE_PROPERTY_JRE15);
		}
		
		if (urlUnlimitedJurisdictionPolicy != null)
		{
			try
			{
				URL url = new URL(urlUnlimitedJurisdictionPolicy);
				is = url.openStream();
				// The download replaces local_policy.jar in the runtime's lib/security directory.
				fos = new FileOutputStream(System.getProperty("java.home") + separator + "lib" + separator + "security" + separator + "local_policy.jar");
				
				// Copy the bytes to the stream
				byte[] buffer = new byte[4096];
		        int toRead = 0;
		        while((toRead = is.read(buffer)) != -1)
		        	fos.write(buffer, 0, toRead);
		        fos.flush();
			}
			catch (Exception ex)
			{
				LPDialog.showMessageDialog(null, bundle.getString("error.unlimited.strength.jurisdiction.policy.file.installation"), TITLE, JOptionPane.ERROR_MESSAGE, ex);
				return;
			} finally {
				try { if (is != null) is.close(); } catch (IOException e) {}
				try { if (fos != null) fos.close(); } catch (IOException e) {}
			}
		}
		
		String urlJNIPkcs11Library = System.getProperty(URL_JNI_PKCS11_LIBRARY_WIN32_PROPERTY);
		if (urlJNIPkcs11Library != null)
		{
			try
			{
				URL url = new URL(urlJNIPkcs11Library);
				is = url.openStream();
				
				String javaBootLibraryPath = System.getProperty("sun.boot.library.path");
				fos = new FileOutputStream(javaBootLibraryPath + separator + (new File(urlJNIPkcs11Library)).getName());
				
				// Copy the bytes to the stream
				byte[] buffer = new byte[4096];
		        int toRead = 0;
		        while((toRead = is.read(buffer)) != -1)
		        	fos.write(buffer, 0, toRead);
		        fos.flush();
			}
			catch (Exception ex)
			{
				LPDialog.showMessageDialog(null, bundle.getString("error.jni.library.install"), TITLE, JOptionPane.ERROR_MESSAGE, ex);
				return;
			} finally {
				try { if (is != null) is.close(); } catch (IOException e) {}
				try { if (fos != null) fos.close(); } catch (IOException e) {}
			}
		}
		
		String urlJARPkcs11Wrapper = System.getProperty(URL_JAR_PKCS11_WRAPPER_PROPERTY);
		if (urlJARPkcs11Wrapper != null)
		{
			try
			{
				URL url = new URL(urlJARPkcs11Wrapper);
				is = url.openStream();
				
				// Only the first directory listed in java.ext.dirs receives the jar.
				String javaExtDir = System.getProperty("java.ext.dirs").split(File.pathSeparator)[0];
				fos = new FileOutputStream(javaExtDir + separator + (new File(urlJARPkcs11Wrapper)).getName());
				
				// Copy the bytes to the stream
				byte[] buffer = new byte[4096];
		        int toRead = 0;
		        while((toRead = is.read(buffer)) != -1)
		        	fos.write(buffer, 0, toRead);
		        fos.flush();
			}
			catch (Exception ex)
			{
				LPDialog.showMessageDialog(null, bundle.getString("error.jar.pkcs11.wrapper.install"), TITLE, JOptionPane.ERROR_MESSAGE, ex);
				return;
			} finally {
				try { if (is != null) is.close(); } catch (IOException e) {}
				try { if (fos != null) fos.close(); } catch (IOException e) {}
			}
		}
		
		File jreKeyStoreFile = new File(System.getProperty("java.home"), "lib" + separator + "security" + separator + "cacerts");
		try
		{
			// Certificates are parsed as X.509 and added to the JKS store loaded from cacerts.
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			KeyStore jreKeyStore = KeyStore.getInstance("JKS");
			fis =  new FileInputStream(jreKeyStoreFile);
			jreKeyStore.load(fis, JRE_KEYSTORE_PASSWORD);
			fis.close();
			
			boolean updateKeyStore = false;
			
			int i = 1;
			String urlCertificate = System.getProperty(URL_CERTIFICATE_PROPERTY + i);
			// Certificates are read from lp-certificate-url-1 upward until the first missing
			// number. A gap in the numbering stops the loop, so later numbers are ignored.
			while (urlCertificate != null)
			{
				URL url = new URL(urlCertificate);
				is = url.openStream();
				Certificate certificate = certFactory.generateCertificate(is);
				is.close();
				
				String certificateEntryName = System.getProperty(ENTRY_NAME_CERTIFICATE_PROPERTY + i);
				if (certificateEntryName == null)
					certificateEntryName = url.getFile();
				
				// A trusted-certificate entry that already has this alias is replaced.
				jreKeyStore.setCertificateEntry(certificateEntryName, certificate);
				
				i++;
				urlCertificate = System.getProperty(URL_CERTIFICATE_PROPERTY + i);
				
				updateKeyStore = true;
			}
			
			// The cacerts file is rewritten only when at least one certificate was added.
			if (updateKeyStore)
			{
				fos = new FileOutputStream(jreKeyStoreFile);
				jreKeyStore.store(fos, JRE_KEYSTORE_PASSWORD);
			}
		}
		catch (Exception ex)
		{
			LPDialog.showMessageDialog(null, bundle.getString("error.lp.certificate.install"), TITLE, JOptionPane.ERROR_MESSAGE, ex);
			return;
		} finally {
			try { if (is != null) is.close(); } catch (IOException e) {}
			try { if (fis != null) fis.close(); } catch (IOException e) {}
			try { if (fos != null) fos.close(); } catch (IOException e) {}
		}
		
		// This is reached only when no step returned early.
		JOptionPane.showMessageDialog(null, bundle.getString("install.success.message"), TITLE, JOptionPane.INFORMATION_MESSAGE);
	}
}
