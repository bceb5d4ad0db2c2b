/* Stand-in for the host desktop plug-in's New Site wizard main page (not the real product): site
 * type, URL and description. */
package com.galroto.desktop.wizards;

import com.galroto.desktop.IGalroToSiteProvider;
import com.galroto.desktop.Messages;

import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The page named "main": the provider (when there are several), URL and description.
 */
public class NewGalroToSiteWizardMainPage extends NewGalroToSiteWizardPage {

    /** The name of this page. */
    public static final String NAME = "main"; //$NON-NLS-1$

    private static final String SLASH = "%slash%"; //$NON-NLS-1$

    private final IGalroToSiteProvider[] providers;
    private IGalroToSiteProvider provider;
    private String url = ""; //$NON-NLS-1$
    private String description = ""; //$NON-NLS-1$

    /**
     * @param providers the providers to choose from
     * @param provider the preselected provider
     */
    public NewGalroToSiteWizardMainPage(IGalroToSiteProvider[] providers, IGalroToSiteProvider provider) {
        super(NAME, Messages.NewGalroToSiteWizardMainPage_title, null);
        this.providers = providers;
        this.provider = provider;
        setMessage(Messages.NewGalroToSiteWizardMainPage_message);
        setPageComplete(false);
    }

    @Override
    public void createControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(2, false));
        if (providers.length > 1) {
            new Label(composite, SWT.NONE).setText(Messages.NewGalroToSiteWizardMainPage_type);
            final Combo combo = new Combo(composite, SWT.READ_ONLY);
            combo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            for (int i = 0; i < providers.length; i++) {
                combo.add(providers[i].getText());
                if (providers[i] == provider) {
                    combo.select(i);
                }
            }
            combo.addListener(SWT.Selection, e -> provider = providers[combo.getSelectionIndex()]);
        }
        new Label(composite, SWT.NONE).setText(Messages.NewGalroToSiteWizardMainPage_url);
        final Text urlText = new Text(composite, SWT.BORDER);
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        data.widthHint = 300;
        urlText.setLayoutData(data);
        new Label(composite, SWT.NONE).setText(Messages.NewGalroToSiteWizardMainPage_description);
        final Text descriptionText = new Text(composite, SWT.BORDER);
        descriptionText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        urlText.addModifyListener(e -> {
            url = urlText.getText().trim();
            setPageComplete(url.length() > 0);
        });
        descriptionText.addModifyListener(e -> description = descriptionText.getText().trim());
        urlText.setFocus();
        setControl(composite);
    }

    /**
     * @return the chosen provider
     */
    public IGalroToSiteProvider getProvider() {
        return provider;
    }

    /**
     * @return <code>url</code> and <code>description</code>; the description has each "/" replaced
     *         by "%slash%" and defaults to the URL encoded that way
     */
    @Override
    public Properties getProperties() {
        Properties properties = new Properties();
        properties.setProperty("url", url); //$NON-NLS-1$
        String text = description.length() == 0 ? url : description;
        properties.setProperty("description", text.replaceAll("/", SLASH)); //$NON-NLS-1$ //$NON-NLS-2$
        return properties;
    }
}
