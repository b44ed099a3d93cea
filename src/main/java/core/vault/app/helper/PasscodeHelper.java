package core.vault.app.helper;

/**
 * Told when the first-run passcode has been entered twice alike; the vault itself is created by
 * the caller, so nothing more happens here.
 */
public class PasscodeHelper {

    public void onPasscodeConfirmed() {
    }
}
