/*
 * Compares ScrumWorks users with TeamForge users by user name. It creates the missing users the
 * user checks and can add them and checked existing users to the mapping's TeamForge project.
 * addPages fills the users map keyed by the displayed entry text, and performFinish maps the
 * checked entries back to ScrumWorks users through that map. Passwords are collected in dialogs
 * before any server call, so cancelling one dialog creates nothing. Failures of single calls are
 * collected and shown together instead of stopping the run.
 */
package com.galroto.ccf.ui.wizards;

import com.danube.scrumworks.api2.client.ScrumWorksAPIService;
import com.danube.scrumworks.api2.client.User;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.RepositoryMappingDirectionSite;
import com.galroto.ccf.ui.dialogs.PasswordDialog;
import com.galroto.teamforge.api.Connection.TeamForgeClient;
import com.galroto.teamforge.api.main.UserDO;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;

/**
 * Maps the ScrumWorks users to TeamForge users of the same user name: the checked users that
 * TeamForge lacks are created (with a password asked for each, or once for all), and the checked
 * users are made members of the mapping's TeamForge project when that option is selected.
 */
public class MapUsersWizard extends AbstractMappingWizard {

    /**
     * List 0 holds users TeamForge lacks, list 1 users it has, and option 0 whether to add users
     * to the project.
     */
    private ChangesWizardPage page;
    /** The ScrumWorks users by their list entry. */
    private final Map<String, User> users = new LinkedHashMap<String, User>();

    /**
     * @param site the direction whose systems are mapped
     */
    public MapUsersWizard(RepositoryMappingDirectionSite site) {
        super(site);
        setWindowTitle(Messages.MapUsersWizard_0);
    }

    /**
     * Lists the ScrumWorks users that TeamForge lacks (checked) and those it has (unchecked).
     */
    public void addPages() {
        List<String> missing = new ArrayList<String>();
        List<String> existing = new ArrayList<String>();
        // A one-element array carries an error message out of the busy-indicator lambda.
        String[] error = new String[1];
        BusyIndicator.showWhile(Display.getCurrent(), () -> {
            try {
                ScrumWorksAPIService endpoint = getScrumWorksEndpoint();
                // Without either connection both lists stay empty and only the message is shown.
                if (endpoint == null || getSoapClient() == null) {
                    error[0] = Messages.MapUsersWizard_6;
                    return;
                }
                List<String> teamForgeUsers = new ArrayList<String>();
                for (UserDO user : getSoapClient().getConnection().getTeamForgeClient().getUserList()) {
                    teamForgeUsers.add(user.getUsername());
                }
                for (User user : endpoint.getUsers()) {
                    // The entry text, for example "u1 (User One)", is both the list label and the
                    // users map key.
                    String entry = user.getUserName() + " (" + getFullName(user) + ")"; //$NON-NLS-1$ //$NON-NLS-2$
                    users.put(entry, user);
                    (teamForgeUsers.contains(user.getUserName()) ? existing : missing).add(entry);
                }
            } catch (Exception e) {
                com.galroto.desktop.Activator.handleError(e);
                error[0] = Messages.MapUsersWizard_6 + ": " + e.getMessage(); //$NON-NLS-1$
            }
        });
        page = new ChangesWizardPage("mapUsers", Messages.MapUsersWizardPage_1, //$NON-NLS-1$
                Messages.MapUsersWizardPage_2, Messages.MapUsersWizard_21);
        page.setErrorMessage(error[0]);
        // Missing users start checked for creation; existing ones start unchecked and are only
        // candidates for project membership.
        page.addList(Messages.MapUsersWizardPage_8, missing, true);
        page.addList(Messages.MapUsersWizardPage_7, existing, false);
        page.addOption(Messages.MapUsersWizardPage_13, true);
        addPage(page);
    }

    private static String getFullName(User user) {
        // Falls back to the user name when ScrumWorks has no full name.
        return user.getName() != null ? user.getName() : user.getUserName();
    }

    /**
     * Asks for the passwords, then creates the users and adds them to the project.
     */
    public boolean performFinish() {
        Map<User, String> passwords = new LinkedHashMap<User, String>();
        String passwordForAll = null;
        // The password dialog is shown for each checked user until one dialog sets "use for all".
        // For example, with users u1, u2 and u3, if only u2's dialog sets it, u3 reuses u2's
        // password without a dialog.
        for (String entry : page.getChecked(0)) {
            User user = users.get(entry);
            if (passwordForAll == null) {
                PasswordDialog dialog = new PasswordDialog(getShell(), user.getUserName(), getFullName(user));
                // Cancelling any dialog ends the finish before any user is created and keeps the
                // wizard open.
                if (dialog.open() != Window.OK) {
                    return false;
                }
                passwords.put(user, dialog.getPassword());
                passwordForAll = dialog.isUseForAll() ? dialog.getPassword() : null;
            } else {
                passwords.put(user, passwordForAll);
            }
        }
        List<String> members = new ArrayList<String>();
        // Entries from list 1 are existing users, so only their user names are needed for
        // membership.
        for (String entry : page.getChecked(1)) {
            members.add(users.get(entry).getUserName());
        }
        boolean addToProject = page.isOptionSelected(0);
        List<String> failures = new ArrayList<String>();
        try {
            // Runs on the UI thread and cannot be cancelled.
            getContainer().run(false, false, (IProgressMonitor monitor) -> {
                TeamForgeClient client = getSoapClient().getConnection().getTeamForgeClient();
                monitor.beginTask(Messages.MapUsersWizard_2, IProgressMonitor.UNKNOWN);
                for (Map.Entry<User, String> entry : passwords.entrySet()) {
                    User user = entry.getKey();
                    try {
                        client.createUser(user.getUserName(), user.getEmail(), getFullName(user), entry.getValue());
                        // Only users that were created join the member list; a failed creation is
                        // recorded and the loop continues with the next user.
                        members.add(user.getUserName());
                    } catch (Exception e) {
                        failures.add(user.getUserName() + ": " + e.getMessage()); //$NON-NLS-1$
                    }
                }
                monitor.setTaskName(Messages.MapUsersWizard_13);
                // With the option off, an empty list skips the membership step.
                for (String member : addToProject ? members : new ArrayList<String>()) {
                    try {
                        client.addProjectMember(getProject(), member);
                    } catch (Exception e) {
                        failures.add(member + ": " + e.getMessage()); //$NON-NLS-1$
                    }
                }
                monitor.done();
            });
        } catch (InvocationTargetException | InterruptedException e) {
            // Collected with the other failures; String.valueOf avoids a null message.
            failures.add(String.valueOf(e.getMessage()));
        }
        if (!failures.isEmpty()) {
            MessageDialog.openError(getShell(), Messages.MapUsersWizard_7,
                    Messages.MapUsersWizard_9 + "\n" + String.join("\n", failures)); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // The wizard always closes after the user and membership steps; failures are shown in one
        // dialog, with one line per user or member.
        return true;
    }
}
