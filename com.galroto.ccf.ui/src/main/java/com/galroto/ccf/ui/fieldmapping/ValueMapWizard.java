/*
 * A single-page wizard for creating a value map, when given a null one, or editing one. addPages
 * picks the window title from that case and hands the source and target value lists to the page.
 * performFinish replaces the stored map with the page's result, which callers read back through
 * getValueMap. The other constructor arguments are held only for the getters.
 */
package com.galroto.ccf.ui.fieldmapping;

import com.galroto.ccf.api.model.FieldMappingValueMap;
import com.galroto.ccf.ui.FieldMappingSite;
import com.galroto.ccf.ui.Messages;

import java.util.List;

import org.eclipse.jface.wizard.Wizard;

public class ValueMapWizard extends Wizard {

	private FieldMappingSite fieldMappingSite;

	private String message;

	private FieldMappingValueMap valueMap;

	private List<FieldMappingValueMap> existingValueMaps;

	private String[] sourceValues;

	private String[] targetValues;

	private ValueMapWizardPage mainPage;

	public ValueMapWizard(String message, FieldMappingSite fieldMappingSite, FieldMappingValueMap valueMap,
			List<FieldMappingValueMap> existingValueMaps, String[] sourceValues, String[] targetValues) {
		this.fieldMappingSite = fieldMappingSite;
		this.message = message;
		this.valueMap = valueMap;
		this.existingValueMaps = existingValueMaps;
		this.sourceValues = sourceValues;
		this.targetValues = targetValues;
	}

	@Override
	public void addPages() {
		super.addPages();
		if (valueMap == null) {
			setWindowTitle(Messages.ValueMapWizard_0);
		} else {
			setWindowTitle(Messages.ValueMapWizard_1);
		}
		// The page is given only the value lists directly; the message, site and existing maps are
		// reachable only through this wizard's getters.
		mainPage = new ValueMapWizardPage(null);
		mainPage.setSourceValues(this.sourceValues);
		mainPage.setTargetValues(this.targetValues);
		this.addPage(mainPage);
	}

	@Override
	public boolean performFinish() {
		// Always returns true, so finishing always closes the wizard; until then getValueMap
		// returns the map passed to the constructor.
		valueMap = mainPage.getValueMap();
		return true;
	}

	public String getMessage() {
		return message;
	}

	public FieldMappingSite getFieldMappingSite() {
		return fieldMappingSite;
	}

	public FieldMappingValueMap getValueMap() {
		return valueMap;
	}

	public List<FieldMappingValueMap> getExistingValueMaps() {
		return existingValueMaps;
	}

}
