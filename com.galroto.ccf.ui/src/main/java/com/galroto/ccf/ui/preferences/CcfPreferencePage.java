/*
 * Workbench preference page for connector client settings. It holds reset delay and socket timeout
 * as digit-only text fields plus four check boxes, all backed by the plug-in preference store. The
 * fields load from the store when the contents are created. performOk parses them and writes them
 * back, falling back to the Activator defaults when a number cannot be parsed, and passes
 * compression and socket timeout straight to CcfMasterClient. If the hospital-count or
 * hidden-mappings setting changed, the expanded sites in the open site view are refreshed and
 * their expansion restored.
 */
package com.galroto.ccf.ui.preferences;

import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.CcfRepositoryMappingsSite;
import com.galroto.ccf.ui.ILandscapeSite;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.RepositoryMappingDirectionSite;
import com.galroto.desktop.GalroToSite;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class CcfPreferencePage extends PreferencePage implements
        IWorkbenchPreferencePage {
    
    private Text resetDelayText;
    private Text socketTimeoutText;
    private Button ccfCoreStatusButton;
    private Button hospitalCountButton;
    private Button showHiddenMappingsButton;
    private Button useHttpCompressionButton;
    /**
     * Read once when the page is constructed, so Activator.getDefault() must already return the
     * plug-in by then.
     */
    private IPreferenceStore store = Activator.getDefault().getPreferenceStore();
    public static final String ID = "com.galroto.ccf.ui.preferences";

    public CcfPreferencePage() {
    }

    public CcfPreferencePage(String title, ImageDescriptor image) {
        super(title, image);
    }

    public CcfPreferencePage(String title) {
        super(title);
    }

    protected Control createContents(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        composite.setLayout(layout);
        GridData gd = new GridData(GridData.FILL_BOTH);
        composite.setLayoutData(gd);
        Label resetDelayLabel = new Label(composite, SWT.NONE);
        resetDelayLabel.setText(Messages.CcfPreferencePage_1);
        resetDelayText = new Text(composite, SWT.BORDER);
        gd = new GridData();
        gd.widthHint = 75;
        resetDelayText.setLayoutData(gd);
        
        Label socketTimeoutLabel = new Label(composite, SWT.NONE);
        socketTimeoutLabel.setText(Messages.CcfPreferencePage_5);
        socketTimeoutText = new Text(composite, SWT.BORDER);
        gd = new GridData();
        gd.widthHint = 75;
        socketTimeoutText.setLayoutData(gd);
        
        // Rejects any insertion that contains a non-digit; for example, pasting '12a' is refused
        // as a whole. Deletions arrive with empty text and pass. A minus sign is refused too, so
        // only non-negative values can be typed.
        final VerifyListener verifyListener = new VerifyListener() {
            public void verifyText(VerifyEvent e) {
                String text = e.text;
                for (int i = 0; i < text.length(); i++) {
                    if ("0123456789".indexOf(text.substring(i, i+1)) == -1) {
                        e.doit = false;
                        break;
                    }
                }
            }
        };
        resetDelayText.addVerifyListener(verifyListener);
        socketTimeoutText.addVerifyListener(verifyListener);
        
        ccfCoreStatusButton = new Button(composite, SWT.CHECK);
        ccfCoreStatusButton.setText(Messages.CcfPreferencePage_0);
        gd = new GridData();
        gd.horizontalSpan = 2;
        ccfCoreStatusButton.setLayoutData(gd);
        
        hospitalCountButton = new Button(composite, SWT.CHECK);
        hospitalCountButton.setText(Messages.CcfPreferencePage_2);
        gd = new GridData();
        gd.horizontalSpan = 2;
        hospitalCountButton.setLayoutData(gd);

        showHiddenMappingsButton = new Button(composite, SWT.CHECK);
        showHiddenMappingsButton.setText(Messages.CcfPreferencePage_3);
        gd = new GridData();
        gd.horizontalSpan = 2;
        showHiddenMappingsButton.setLayoutData(gd);

        useHttpCompressionButton = new Button(composite, SWT.CHECK);
        useHttpCompressionButton.setText(Messages.CcfPreferencePage_4);
        gd = new GridData();
        gd.horizontalSpan = 2;
        useHttpCompressionButton.setLayoutData(gd);

        // Must run after every widget is created, since it writes into all six of them.
        initializeValues();
        return composite;
    }
    
    @Override
    public boolean performOk() {
        // XOR of the stored value and the box state is true only when the user flipped the box;
        // for example, stored true and now unchecked gives true. It is computed before the store
        // is overwritten below.
        boolean showHospitalChanged = store.getBoolean("pref_show_hospital_count") ^ hospitalCountButton.getSelection();
        boolean showHiddenMappingsChanged = store.getBoolean("pref_show_hiden_mappings") ^ showHiddenMappingsButton.getSelection();
        
        // Empty or overflowing text, such as '' or '99999999999', makes parseInt throw, and the
        // Activator default set here is kept.
        int resetDelay = Activator.DEFAULT_RESET_DELAY;
        try {
            resetDelay = Integer.parseInt(resetDelayText.getText().trim());
        } catch (Exception e) {
            // (the default value above is already set)
        }
        
        int socketTimeout = Activator.DEFAULT_SOCKET_TIMEOUT;
        try {
            socketTimeout = Integer.parseInt(socketTimeoutText.getText().trim());
        } catch (Exception e) {
            // (the default value above is already set)
        }
        
        // Update the user preferences
        store.setValue("pref_reset_delay", resetDelay);
        store.setValue("pref_socket_timeout", socketTimeout);
        store.setValue("pref_show_hospital_count", hospitalCountButton.getSelection());
        store.setValue("pref_show_hiden_mappings", showHiddenMappingsButton.getSelection());
        store.setValue("use_http_compression", useHttpCompressionButton.getSelection());
        store.setValue("automatically_retrieve_ccf_core_status", ccfCoreStatusButton.getSelection());
        
        CcfMasterClient.setUseHttpCompression(useHttpCompressionButton.getSelection());
        // The entered value is multiplied by 1000 before it reaches the client, so 30 becomes
        // 30000.
        CcfMasterClient.setSocketTimeout(socketTimeout * 1000);
        
        // The tree is left alone when neither tree-related setting changed or when no site view is
        // open.
        if ((showHospitalChanged || showHiddenMappingsChanged) && GalroToSiteView.getView() != null) {
            TreeViewer treeViewer = GalroToSiteView.getView().getTreeViewer();
            // Expanded elements are captured before the refresh and applied again afterwards, so
            // the user's expansion survives the refresh.
            Object[] expandedElements = treeViewer.getExpandedElements();
            
            // A mappings site is refreshed only if it has no children yet or its first child is a
            // direction site. Any ILandscapeSite met here must also be a GalroToSite, or the
            // cast fails.
            for (Object obj : expandedElements) {
                if (obj instanceof CcfRepositoryMappingsSite) {
                    IGalroToSite site = (IGalroToSite)obj;
                    IGalroToSite[] childSites = site.getChildren();
                    if (childSites.length == 0 ||
                        childSites[0] instanceof RepositoryMappingDirectionSite) {
                        ((IGalroToSite)obj).refresh();
                        treeViewer.refresh(obj);
                    }
                } else if (obj instanceof ILandscapeSite) {
                    ((GalroToSite)obj).refresh();
                    treeViewer.refresh(obj);
                }
            }
            
            treeViewer.setExpandedElements(expandedElements);
        }
        
        // PreferencePage.performOk returns true, which lets the preference dialog accept the
        // change.
        return super.performOk();
    }

    protected void performDefaults() {
        // Resets only the widgets; nothing reaches the store until performOk. The values mirror
        // the defaults in CcfPreferenceInitializer.
        resetDelayText.setText(Integer.toString(Activator.DEFAULT_RESET_DELAY));
        socketTimeoutText.setText(Integer.toString(Activator.DEFAULT_SOCKET_TIMEOUT));
        hospitalCountButton.setSelection(true);
        showHiddenMappingsButton.setSelection(false);
        useHttpCompressionButton.setSelection(true);
        ccfCoreStatusButton.setSelection(true);
        super.performDefaults();
    }

    /**
     * Nothing to set up, because the store is already taken in the field initializer.
     */
    public void init(IWorkbench workbench) {
    }
    
    /**
     * The store returns the default-scope value for any key the user never set, so fresh installs
     * show the initializer's values.
     */
    private void initializeValues() {
        resetDelayText.setText(Integer.toString(store.getInt("pref_reset_delay")));
        socketTimeoutText.setText(Integer.toString(store.getInt("pref_socket_timeout")));
        hospitalCountButton.setSelection(store.getBoolean("pref_show_hospital_count"));
        showHiddenMappingsButton.setSelection(store.getBoolean("pref_show_hiden_mappings"));
        useHttpCompressionButton.setSelection(store.getBoolean("use_http_compression"));
        ccfCoreStatusButton.setSelection(store.getBoolean("automatically_retrieve_ccf_core_status"));
    }

}
