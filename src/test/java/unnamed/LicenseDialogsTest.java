/*
 * Tests the licence dialogs against a licence server process started once for the class. The
 * server's URL is read from the first line it prints and handed to LicenseManager through a system
 * property. The tests cover a server refusal of evaluation requests, the form checks made before
 * any request is sent, and how the "don't show again" choice of the upgrade offer persists in the
 * settings. Tests that build dialogs are skipped on headless machines.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseDialogsTest {
	static Process stub;

	@TempDir
	Path dir;

	@BeforeAll
	static void startStub() throws Exception {
		String java = new File(System.getProperty("java.home"), "bin/java").getPath();
		stub = new ProcessBuilder(java, "stubs/LicenseStub.java", "0").start();
		// readLine blocks until the server prints its first line; removing the fixed prefix leaves
		// the URL.
		String url = new BufferedReader(new InputStreamReader(stub.getInputStream(), StandardCharsets.UTF_8))
				.readLine().replace("LicenseStub listening on ", "");
		System.setProperty(LicenseManager.URL_PROPERTY, url);
	}

	@AfterAll
	static void stopStub() {
		// Cleared before the process is destroyed, so no later code reads a URL that no longer
		// answers.
		System.clearProperty(LicenseManager.URL_PROPERTY);
		stub.destroy();
	}

	@Test
	void evaluationRequestIsRefusedByTheServer() {
		String refusal = EvaluationLicenseDialog.submit(ProductChoiceDialog.EVALUATE_PRO, "Sam Taylor", "sam@example.org");
		// The refusal text includes the licence code, the name and the address that were sent.
		assertTrue(refusal.contains("refused to register the licence: licence code evaluation-pro is not valid for Sam Taylor <sam@example.org> (request 1 "), refusal);
		// A refused request leaves the licence unregistered.
		assertFalse(LicenseInfo.current().registered);
	}

	@Test
	void blankNameOrBadAddressIsRefusedBeforeAnyRequest() {
		// Skipped rather than failed, because Swing windows cannot be created without a display.
		assumeFalse(GraphicsEnvironment.isHeadless());
		EvaluationLicenseDialog dialog = new EvaluationLicenseDialog(null);
		dialog.emailField.setText("sam@example.org");
		// First click with a blank name; confirmed stays false.
		button(dialog, "Submit >").doClick();
		assertFalse(dialog.confirmed);
		dialog.nameField.setText("Sam Taylor");
		dialog.emailField.setText("sam@@example");
		// Second click with a name but a malformed address; this is also refused.
		button(dialog, "Submit >").doClick();
		assertFalse(dialog.confirmed);
		String refusal = EvaluationLicenseDialog.submit(ProductChoiceDialog.EVALUATE_ENTERPRISE, "Sam Taylor", "sam@example.org");
		assertTrue(refusal.contains("evaluation-enterprise is not valid for Sam Taylor <sam@example.org> (request 1 "), refusal);
	}

	@Test
	void upgradeOfferNotShownAgainForThisVersion() {
		assumeFalse(GraphicsEnvironment.isHeadless());
		// A fresh settings folder, so no hidden version is stored at first.
		AppPaths.setup(dir.toString());
		Settings.load();
		UpgradeDialog dialog = new UpgradeDialog(null);
		button(dialog, "Dont show again for this version").setSelected(true);
		dialog.dismiss();
		// Reloading from disk shows that dismiss() saved the choice.
		Settings.load();
		assertEquals("2.01.2", Settings.getInstance().hiddenVersion);
		// With the version hidden, the offer is not shown again.
		assertFalse(UpgradeDialog.showIfNeeded(null));
	}

	/**
	 * Searches the component tree depth first by exact button text; the first match wins, and it
	 * returns null when no button has that text.
	 */
	static AbstractButton button(Container container, String text) {
		for (Component c : container.getComponents()) {
			if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
				return (AbstractButton) c;
			}
			if (c instanceof Container) {
				AbstractButton found = button((Container) c, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
