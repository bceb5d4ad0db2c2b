package com.galroto.ccf.ui.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IActionDelegate;

/**
 * Answering of the dialogs a job opens, and the widgets, actions and trees of the tests worked as
 * a user works them. Answers are queued; each goes, in order, to the first visible dialog that
 * matches it; {@link #check()} ends the answering. Only the newest instance answers, so answers
 * a failed test left never go to the dialogs of a later test.
 */
class UiTestSupport {

    private static UiTestSupport newest;

    /** An answer to a dialog. */
    interface Answer {
        void answer(Shell shell) throws Exception;
    }

    /** A queued answer. */
    private static final class Pending {
        final String dialog;
        final Predicate<Shell> which;
        final Answer answer;
        final List<String> texts = new ArrayList<String>();

        Pending(String dialog, Predicate<Shell> which, Answer answer) {
            this.dialog = dialog;
            this.which = which;
            this.answer = answer;
        }
    }

    private final List<Pending> pending = new ArrayList<Pending>();
    private final Set<Shell> answered = new HashSet<Shell>();
    private boolean polling;
    private boolean refuseOthers;
    private int running;
    private Throwable failure;

    UiTestSupport() {
        newest = this;
    }

    /**
     * Queues the answer to the next dialog that opens after this call.
     *
     * @return the texts of the dialog's labels, noted when it is answered
     */
    List<String> answer(Answer answer) {
        Set<Shell> before = new HashSet<Shell>(Arrays.asList(Display.getCurrent().getShells()));
        return queue("the next dialog", shell -> !before.contains(shell), answer); //$NON-NLS-1$
    }

    /**
     * Queues the answer to the next dialog titled title.
     *
     * @return the texts of the dialog's labels, noted when it is answered
     */
    List<String> answer(String title, Answer answer) {
        return queue(title, shell -> title.equals(shell.getText()), answer);
    }

    /**
     * Queues the answer to the next dialog of a type.
     *
     * @return the texts of the dialog's labels, noted when it is answered
     */
    List<String> answer(Class<? extends Window> type, Answer answer) {
        return queue(type.getSimpleName(), shell -> type.isInstance(shell.getData()), answer);
    }

    private List<String> queue(String dialog, Predicate<Shell> which, Answer answer) {
        Pending next = new Pending(dialog, which, answer);
        pending.add(next);
        startPolling();
        return next.texts;
    }

    /** Until {@link #check()}, closes every dialog no queued answer is for and fails the test. */
    void refuseOtherDialogs() {
        refuseOthers = true;
        startPolling();
    }

    private void startPolling() {
        if (!polling) {
            polling = true;
            Display.getCurrent().timerExec(200, poll);
        }
    }

    private final Runnable poll = new Runnable() {
        public void run() {
            if ((pending.isEmpty() && !refuseOthers) || newest != UiTestSupport.this) {
                polling = false;
                return;
            }
            Display display = Display.getCurrent();
            // keeps polling while an answer runs, for the dialogs it opens
            display.timerExec(200, this);
            for (Shell shell : display.getShells()) {
                // a progress dialog asks nothing and closes itself
                if (!shell.isVisible() || !(shell.getData() instanceof Window)
                        || shell.getData() instanceof ProgressMonitorDialog) {
                    continue;
                }
                if (!pending.isEmpty() && !answered.contains(shell) && pending.get(0).which.test(shell)) {
                    answer(shell, pending.remove(0));
                    return;
                }
                if (refuseOthers && (!answered.contains(shell) || (pending.isEmpty() && running == 0))) {
                    fail(new AssertionError("Unexpected dialog: " + shell.getText())); //$NON-NLS-1$
                    shell.close();
                }
            }
        }
    };

    private void answer(Shell shell, Pending next) {
        answered.add(shell);
        for (Label label : find(shell, Label.class)) {
            next.texts.add(label.getText());
        }
        running++;
        try {
            next.answer.answer(shell);
        } catch (Throwable t) {
            fail(t);
            if (!shell.isDisposed()) {
                shell.close();
            }
        } finally {
            running--;
        }
    }

    private void fail(Throwable t) {
        if (failure == null) {
            failure = t;
        }
    }

    /** Stops answering; rethrows the first failed answer and fails when a queued dialog never opened. */
    void check() throws Throwable {
        List<String> missing = new ArrayList<String>();
        for (Pending next : pending) {
            missing.add(next.dialog);
        }
        pending.clear();
        refuseOthers = false;
        if (failure != null) {
            Throwable t = failure;
            failure = null;
            throw t;
        }
        assertEquals("dialogs that did not open", new ArrayList<String>(), missing); //$NON-NLS-1$
    }

    // ---- widgets ----

    /** The wizard dialog of a shell. */
    static WizardDialog wizard(Shell shell) {
        return (WizardDialog) shell.getData();
    }

    /** The control of the wizard page shown in a wizard dialog's shell. */
    static Composite page(Shell shell) {
        return (Composite) wizard(shell).getCurrentPage().getControl();
    }

    /** The controls of a type below a composite, in creation order. */
    static <T extends Control> List<T> find(Composite parent, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Control child : parent.getChildren()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Composite) {
                found.addAll(find((Composite) child, type));
            }
        }
        return found;
    }

    /** The button with a label below a composite, an enabled one if there are several. */
    static Button button(Composite parent, String label) {
        Button found = null;
        for (Button button : find(parent, Button.class)) {
            if (label.equals(button.getText()) && (found == null || !found.isEnabled())) {
                found = button;
            }
        }
        if (found == null) {
            throw new AssertionError(label);
        }
        return found;
    }

    /** Clicks a button as a user would: a check box or radio button changes its state first. */
    static void press(Button button) {
        if ((button.getStyle() & SWT.RADIO) != 0) {
            for (Button sibling : find(button.getParent(), Button.class)) {
                if ((sibling.getStyle() & SWT.RADIO) != 0) {
                    sibling.setSelection(false);
                }
            }
            button.setSelection(true);
        } else if ((button.getStyle() & SWT.CHECK) != 0) {
            button.setSelection(!button.getSelection());
        }
        if (!button.isEnabled()) {
            throw new AssertionError("disabled: " + button.getText()); //$NON-NLS-1$
        }
        button.notifyListeners(SWT.Selection, new Event());
    }

    /** Types a text. */
    static void type(Text text, String value) {
        text.setText(value);
    }

    /** Picks a combo item. */
    static void select(Combo combo, String item) {
        combo.select(combo.indexOf(item));
        combo.notifyListeners(SWT.Selection, new Event());
    }

    /** Selects a tree item as a click does. */
    static void choose(TreeItem item) {
        Tree tree = item.getParent();
        tree.setSelection(item);
        Event event = new Event();
        event.item = item;
        tree.notifyListeners(SWT.Selection, event);
    }

    // ---- actions and trees ----

    /** Runs a registered action delegate on a selection as the context menu does; false if it was disabled. */
    static boolean run(IActionDelegate action, Object... selection) {
        IAction proxy = new Action() {
            // the menu entry
        };
        action.selectionChanged(proxy, new StructuredSelection(selection));
        action.run(proxy);
        return proxy.isEnabled();
    }

    /** Whether a registered action delegate is enabled for a selection. */
    static boolean enabled(IActionDelegate action, Object... selection) {
        IAction proxy = new Action() {
            // the menu entry
        };
        action.selectionChanged(proxy, new StructuredSelection(selection));
        return proxy.isEnabled();
    }

    /** The tree node below parent (a root when null) that matches, once the tree shows it. */
    static Object node(TreeViewer viewer, Object parent, Predicate<Object> match) {
        if (parent != null) {
            viewer.expandToLevel(parent, 1);
        }
        Object[] found = new Object[1];
        waitFor(() -> {
            Item[] items = parent == null ? viewer.getTree().getItems() : ((TreeItem) viewer.testFindItem(parent)).getItems();
            for (Item item : items) {
                if (match.test(item.getData())) {
                    found[0] = item.getData();
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Runs the event loop until the condition holds (at most 20 seconds). */
    static void waitFor(BooleanSupplier condition) {
        Display display = Display.getCurrent();
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end); //$NON-NLS-1$
            if (!display.readAndDispatch()) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
