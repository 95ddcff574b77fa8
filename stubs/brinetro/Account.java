// Stand-in for the host CAD program's licence and sign-in: there is no licence server, so the check always refuses.
package brinetro;

import javax.swing.JOptionPane;

/**
 * The user's account and product licence.
 */
public class Account {
    /** The licence held: always 0, none, since there is no licence server here. */
    public int getLicenseIndex() {
        return 0;
    }

    /** Would show the sign-in form; says that sign-in is not available here. */
    public void displayForm() {
        JOptionPane.showMessageDialog(null, "Sign-in is not available in this build.", "Account",
                JOptionPane.INFORMATION_MESSAGE);
    }
}
