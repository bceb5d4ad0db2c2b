/*
 * Shows one remote log file in an Eclipse console, fetching its lines through a cloned master
 * client and coloring each line by its level prefix. getConsole reuses one console per key, built
 * from host, plug id, direction and file name, held in the static consoles map. When the console
 * framework calls init, the UI thread clears the console, creates the five colored streams,
 * replays lines buffered while hidden, and starts a polling thread that calls loadLog until
 * visible turns false. All output and buffering share the document's lock. Preference changes
 * update colors, limits and polling settings, and dispose or kill stop polling and drop the map
 * entry.
 */
package com.galroto.ccf.ui.console;

import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.api.model.Landscape;
import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.LogFileSite;
import com.galroto.ccf.ui.LogsSite;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.IOConsole;
import org.eclipse.ui.console.IOConsoleOutputStream;

@SuppressWarnings("restriction")
public class CcfConsole extends IOConsole implements IPropertyChangeListener {

    /**
     * Open consoles keyed by the getKey string. dispose and kill remove the entry, so a later
     * getConsole for the same file builds a fresh console.
     */
    public static final Map<String, CcfConsole> consoles = new HashMap<String, CcfConsole>();
    public static final String CCF_CONSOLE_TYPE = "CCF";

    /**
     * Index of the next log line to request from the server. loadLog advances it by the lines
     * received and resets it to 0 on a reload.
     */
    private int firstLine = 0;

    private Color infoColor;
    private Color statusColor;
    private Color warningColor;
    private Color errorColor;
    private Color fatalColor;

    private LogFileSite logFileSite;
    private CcfMasterClient ccfMasterClient;
    private ConsoleDocument document;

    /**
     * False until dump replays the buffered lines. While false, appendLine buffers lines in the
     * document instead of writing them, and the polling thread stops.
     */
    private boolean visible;
    /**
     * Set by kill. Once it is set, bringConsoleToFront neither re-adds nor shows this console.
     */
    private boolean killed;
    private boolean initialized;
    /**
     * Set by refresh and cleared by the polling thread after the full reload, so only the next
     * loop pass reloads instead of polling.
     */
    private boolean refreshing;
    private Thread pollingThread;

    /**
     * These settings are read once at construction. propertyChange refreshes them only while the
     * console is visible.
     */
    private boolean pollingActive = Activator.getDefault().getPreferenceStore()
            .getBoolean("pref_polling_active");
    private int maxLines = Activator.getDefault().getPreferenceStore()
            .getInt("pref_max_lines");
    /**
     * Seconds between polls. The thread sleeps pollingInterval * 1000 ms, so a value of 5 sleeps
     * 5000 ms.
     */
    private int pollingInterval = Activator.getDefault().getPreferenceStore()
            .getInt("pref_polling_interval");
    private boolean showOnError = Activator.getDefault().getPreferenceStore()
            .getBoolean("pref_front_error");
    private boolean showOnWarning = Activator.getDefault().getPreferenceStore()
            .getBoolean("pref_front_warning");


    /**
     * One stream per level, each with its own color. They stay null until initializeStreams runs
     * on the UI thread, which is why closeStream checks for null.
     */
    private IOConsoleOutputStream infoStream;
    private IOConsoleOutputStream statusStream;
    private IOConsoleOutputStream warningStream;
    private IOConsoleOutputStream errorStream;
    private IOConsoleOutputStream fatalStream;

    /**
     * Builds the same key string as getKey from the parent LogsSite, so a lookup for a file that
     * is already open returns its console. A new console is stored under its own key but is not
     * added to the console manager here.
     */
    public static CcfConsole getConsole(LogFileSite logFileSite) {
        LogsSite parent = (LogsSite) logFileSite.getParent();
        CcfConsole console = consoles.get(parent.getHost() + "_" + parent.getLandscape().getPlugId() + "_" + parent.getDirection() + "_" + logFileSite.getLogFile().getName());
        if (console == null) {
            console = new CcfConsole(parent.getLandscape(), logFileSite);
            consoles.put(console.getKey(), console);
        }
        return console;
    }

    /**
     * Titles the console with the file name, landscape name and parent text. The parent's client
     * is cloned so this console's requests run on their own client. The preference listener
     * registered here is removed in dispose.
     */
    public CcfConsole(Landscape landscape, LogFileSite logFileSite) {
        super(
                logFileSite.getLogFile().getName() + " (" + landscape.getName() + " "
                        + logFileSite.getParent().getText() + ")",
                CCF_CONSOLE_TYPE, Activator.getDefault().getImageDescriptor("console.gif"));
        this.logFileSite = logFileSite;
        ccfMasterClient = ((LogsSite) logFileSite.getParent()).getCcfMasterClient().clone();
        document = new ConsoleDocument();
        Activator.getDefault().getPreferenceStore().addPropertyChangeListener(this);
    }

    public String getKey() {
        LogsSite parent = (LogsSite) logFileSite.getParent();
        return parent.getHost() + "_" + parent.getLandscape().getPlugId() + "_" + parent.getDirection() + "_" + logFileSite.getLogFile().getName();
    }

    /**
     * Called by the console framework. Stream setup, replay and polling are posted to the display
     * thread with asyncExec, so they run after init returns.
     */
    @Override
    protected void init() {
        super.init();
        initLimitOutput();
        Display.getDefault().asyncExec(new Runnable() {

            public void run() {
                clearConsole();
                initializeStreams();
                dump();
                // Polls the log file until the console is closed; interrupted to force a refresh
                pollingThread = new Thread() {
                    public void run() {
                        while (visible) {
                            // An interrupt from refresh or dispose ends the sleep early. The empty
                            // catch loops back so the thread either sees refreshing set or sees
                            // visible false and exits.
                            try {
                                if (refreshing) {
                                    loadLog(true);
                                    refreshing = false;
                                } else if (pollingActive) {
                                    loadLog(false);
                                }
                                // Rechecked so a console that was disposed during loadLog exits
                                // without sleeping first.
                                if (visible) {
                                    Thread.sleep(pollingInterval * 1000);
                                }
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                };
                pollingThread.start();
            }
        });

    }

    /**
     * With limiting on, the low mark is 1000 and the high mark is the buffer size preference.
     * Passing -1 for both turns trimming off.
     */
    private void initLimitOutput() {
        if (Activator.getDefault().getPreferenceStore()
                .getBoolean("pref_limit_console_output")) {
            setWaterMarks(1000,
                    Activator.getDefault().getPreferenceStore()
                            .getInt("pref_console_buffer_size"));
        } else {
            setWaterMarks(-1, -1);
        }
    }

    /**
     * Switches to direct output, then writes out lines buffered before the console was shown. Both
     * happen under the document lock, so no line can be buffered after the replay and lost.
     */
    private void dump() {
        synchronized(document) {
            visible = true;
            for (String oldLine : document.getLines()) {
                if (!visible) {
                    break;
                }
                logMessage(oldLine);
            }
            document.clear();
        }
    }

    /**
     * The flag is set before the interrupt so the woken polling thread sees it and does a full
     * reload instead of the next incremental poll.
     */
    public void refresh() {
        refreshing = true;
        pollingThread.interrupt();
    }

    /**
     * Fetches the log in pages of maxLines, starting at firstLine. It keeps going only while full
     * pages come back. With maxLines 500 and 1200 new lines it reads 500, 500 and 200, then stops,
     * leaving firstLine advanced by 1200. A null or empty page ends the load. The first exception
     * is reported and ends the load. A reload first clears the console.
     */
    public void loadLog(boolean reload) {
        synchronized(document) {
            if (reload) {
                clearConsole();
                firstLine = 0;
            }
            // Starting at maxLines makes the while condition true for the first request.
            int linesToLoad = maxLines;
            try {
            	while(linesToLoad == maxLines && visible) {
            		String contents = ccfMasterClient.getLogFileContents(logFileSite
            				.getLogFile(), firstLine, maxLines);
            		if(contents != null && contents.length() > 0) {
            			// Splits on CRLF, CR or LF so lines from any platform become single
            			// entries. A trailing newline yields no empty last entry, because split
            			// drops trailing empty strings.
            			String[] newLines = contents.split("\r\n|\r|\n");
            			for (String newLine : newLines) {
            				logMessage(newLine);
            			}
            			linesToLoad = newLines.length;
            			firstLine += newLines.length;
            		} else {
            			return;
            		}
            	}
            } catch (Exception e) {
                com.galroto.desktop.Activator.handleError(e);
            }
        }
    }

    /**
     * Picks the level by a prefix followed by a space, so "WARN x" is a warning and "WARNING x" is
     * info. Warning, error and fatal lines may bring the console forward first, depending on the
     * front preferences. Fatal lines use the error setting.
     */
    public void logMessage(String message) {
        if (message.startsWith("STATUS ")) {
            logStatus(message);
        } else if (message.startsWith("WARN ")) {
            if (showOnWarning) {
                bringConsoleToFront();
            }
            logWarning(message);
        } else if (message.startsWith("ERROR ")) {
            if (showOnError) {
                bringConsoleToFront();
            }
            logError(message);
        } else if (message.startsWith("FATAL ")) {
            if (showOnError) {
                bringConsoleToFront();
            }
            logFatal(message);
        } else {
            logInfo(message);
        }
    }

    /**
     * Level codes 0 to 4 select the info, status, warning, error and fatal streams in appendLine.
     * Any other code goes to info.
     */
    public void logInfo(String message) {
        appendLine(0, message);
    }

    public void logStatus(String message) {
        appendLine(1, message);
    }

    public void logWarning(String message) {
        appendLine(2, message);
    }

    public void logError(String message) {
        appendLine(3, message);
    }

    public void logFatal(String message) {
        appendLine(4, message);
    }

    /**
     * Holding the document lock keeps this from interleaving with dump's switch to visible. A line
     * arriving before dump is stored, and any line after it is written directly.
     */
    private void appendLine(int type, String newLine) {
        synchronized (document) {
            if (visible) {
                try {
                    switch (type) {
                    case 1:
                        write(newLine, statusStream);
                        break;
                    case 2:
                        write(newLine, warningStream);
                        break;
                    case 3:
                        write(newLine, errorStream);
                        break;
                    case 4:
                        write(newLine, fatalStream);
                        break;
                    default:
                        write(newLine, infoStream);
                        break;
                    }
                } catch (IOException e) {
                    com.galroto.desktop.Activator.handleError(e);
                }
            } else {
                // Kept with its type until dump replays the document's lines through logMessage.
                document.appendConsoleLine(type, newLine);
            }
        }
    }

    /**
     * A stream that is already closed is skipped, so output after close is dropped instead of
     * raising. The text and the newline are each checked separately.
     */
    private void write(String line, IOConsoleOutputStream stream) throws IOException {
        if (visible) {
            if (!stream.isClosed()) {
                stream.write(line);
            }
            if (!stream.isClosed()) {
                stream.write('\n');
            }
        }
    }
    /**
     * The initialized flag makes any later call do nothing, so the first streams and colors stay
     * in place.
     */
    private void initializeStreams() {
        synchronized (document) {
            if (!initialized) {
                infoStream = newOutputStream();
                // Each stream's color comes from its own preference key, and each Color created
                // here is disposed in dispose.
                infoColor = createColor(Display.getDefault(), "pref_info_color");
                infoStream.setColor(infoColor);
                statusStream = newOutputStream();
                statusColor = createColor(Display.getDefault(), "pref_status_color");
                statusStream.setColor(statusColor);
                warningStream = newOutputStream();
                warningColor = createColor(Display.getDefault(), "pref_warn_color");
                warningStream.setColor(warningColor);
                errorStream = newOutputStream();
                errorColor = createColor(Display.getDefault(), "pref_error_color");
                errorStream.setColor(errorColor);
                fatalStream = newOutputStream();
                fatalColor = createColor(Display.getDefault(), "pref_fatal_color");
                fatalStream.setColor(fatalColor);
                initialized = true;
            }
        }
    }

    /**
     * Each call allocates a new SWT Color that must be disposed. dispose and propertyChange
     * release the colors they replace.
     */
    private Color createColor(Display display, String preferenceStoreKey) {
        RGB rgb = PreferenceConverter.getColor(Activator.getDefault().getPreferenceStore(),
                preferenceStoreKey);
        return new Color(display, rgb);
    }

    private void bringConsoleToFront() {
        IConsoleManager consoleManager = ConsolePlugin.getDefault().getConsoleManager();
        // A console that is not yet visible is first added to the console manager so it can be
        // shown.
        if (!visible && !killed) {
            consoleManager.addConsoles(new IConsole[] {this});
        }
        if (!killed) {
            consoleManager.showConsoleView(this);
        }
    }

    /**
     * Clearing visible under the document lock means no appendLine can write while the streams are
     * closing, and the polling thread sees false and exits. Colors and streams are null-checked
     * because init may never have run.
     */
    protected void dispose() {
        super.dispose();
        Activator.getDefault().getPreferenceStore().removePropertyChangeListener(this);
        synchronized (document) {
            consoles.remove(getKey());
            visible = false;
            if (pollingThread != null && pollingThread.isAlive()) {
                pollingThread.interrupt();
            }
            if (infoColor != null) {
                infoColor.dispose();
            }
            if (statusColor != null) {
                statusColor.dispose();
            }
            if (warningColor != null) {
                warningColor.dispose();
            }
            if (errorColor != null) {
                errorColor.dispose();
            }
            if (fatalColor != null) {
                fatalColor.dispose();
            }
            closeStream(infoStream);
            closeStream(statusStream);
            closeStream(warningStream);
            closeStream(errorStream);
            closeStream(fatalStream);
        }
    }

    /**
     * CloseConsoleAction calls this before removing the console. It drops buffered lines and marks
     * the console killed, so later error lines do not re-add it. Colors and streams are left to
     * dispose.
     */
    public void kill() {
        document.clear();
        consoles.remove(getKey());
        killed = true;
        visible = false;
        if (pollingThread != null && pollingThread.isAlive()) {
            pollingThread.interrupt();
        }
    }

    private void closeStream(IOConsoleOutputStream stream) {
        if (stream != null) {
            if (!stream.isClosed()) {
                try {
                    stream.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Changes are ignored while the console is not visible, so a hidden console keeps the values
     * it read at construction. A color change sets the new color on its stream, disposes the old
     * Color and then reloads the whole log. Other keys only update the cached value or the water
     * marks.
     */
    public void propertyChange(PropertyChangeEvent event) {
        String property = event.getProperty();
        if (visible) {
            boolean reload = false;
            if (property.equals("pref_info_color")) {
                Color color = createColor(Display.getDefault(), "pref_info_color");
                infoStream.setColor(color);
                infoColor.dispose();
                infoColor = color;
                reload = true;
            } else if (property.equals("pref_status_color")) {
                Color color = createColor(Display.getDefault(), "pref_status_color");
                statusStream.setColor(color);
                statusColor.dispose();
                statusColor = color;
                reload = true;
            } else if (property.equals("pref_warn_color")) {
                Color color = createColor(Display.getDefault(), "pref_warn_color");
                warningStream.setColor(color);
                warningColor.dispose();
                warningColor = color;
                reload = true;
            } else if (property.equals("pref_error_color")) {
                Color color = createColor(Display.getDefault(), "pref_error_color");
                errorStream.setColor(color);
                errorColor.dispose();
                errorColor = color;
                reload = true;
            } else if (property.equals("pref_fatal_color")) {
                Color color = createColor(Display.getDefault(), "pref_fatal_color");
                fatalStream.setColor(color);
                fatalColor.dispose();
                fatalColor = color;
                reload = true;
            } else if (property.equals("pref_polling_interval")) {
                pollingInterval = Activator.getDefault().getPreferenceStore()
                        .getInt("pref_polling_interval");
            } else if (property.equals("pref_max_lines")) {
                maxLines = Activator.getDefault().getPreferenceStore()
                        .getInt("pref_max_lines");
            } else if (property.equals("pref_polling_active")) {
                pollingActive = Activator.getDefault().getPreferenceStore()
                        .getBoolean("pref_polling_active");
            } else if (property.equals("pref_front_error")) {
                showOnError = Activator.getDefault().getPreferenceStore()
                        .getBoolean("pref_front_error");
            } else if (property.equals("pref_front_warning")) {
                showOnWarning = Activator.getDefault().getPreferenceStore()
                        .getBoolean("pref_front_warning");
            } else if (property.equals("pref_limit_console_output") || property.equals("pref_console_buffer_size")) {
                // Either the on/off switch or the buffer size recomputes both water marks from the
                // current preferences.
                initLimitOutput();
            }
            if (reload) {
                loadLog(true);
            }
        }

    }
}
