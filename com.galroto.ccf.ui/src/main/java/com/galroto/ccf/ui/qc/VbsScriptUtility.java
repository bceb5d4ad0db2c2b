/*
 * Runs bundled VBScript files through the Windows script host to query a Quality Center server for
 * domains, projects, requirement types and field definitions, and turns the XML each script prints
 * into Java lists or DOM documents. Each query builds an argument array of the cscript path, the
 * script's absolute path and the connection values, and hands it to getProcessDocument. That
 * method starts the process, arms a timer that destroys it, reads its standard output and parses
 * it from the first "<" onward. A non-zero exit value or an error element becomes an Exception.
 * Script files are resolved from the plug-in bundle on first use and cached in static fields, and
 * three of them switch between two variants by a boolean flag.
 */
package com.galroto.ccf.ui.qc;

import com.galroto.ccf.api.CcfXmlHelper;
import com.galroto.ccf.api.model.QualityCenterField;
import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.Messages;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Every member is static, so the cached script File fields are shared by all callers in the
 * plug-in.
 */
public class VbsScriptUtility {

	/**
	 * Each script field stays null until its getter first resolves it, and afterwards is reused
	 * without touching the bundle again.
	 */
	private static File getDomainsScript;
	private static File getProjectsScript;
	/**
	 * Holds whichever of the two requirement-type scripts was resolved last; the getter compares
	 * its file name against the flag to decide whether to resolve again.
	 */
	private static File getRequirementTypesScript;
	private static File validateQCDomainAndProjectScript;
	/**
	 * Like getRequirementTypesScript, this field holds whichever of its two variants was resolved
	 * last.
	 */
	private static File validateQCDomainAndProjectAndRequirementTypeScript;
	private static File getDefectFieldsScript;
	/**
	 * Like getRequirementTypesScript, this field holds whichever of its two variants was resolved
	 * last.
	 */
	private static File getRequirementFieldsScript;

	private static final String GET_QC_DOMAINS = "getQCDomains.vbs";
	private static final String GET_QC_PROJECTS = "getQCProjects.vbs";
	private static final String GET_QC_REQUIREMENT_TYPES = "getQCRequirementTypes.vbs";
	private static final String GET_QC_REQUIREMENT_TYPES_PRE23 = "getQCRequirementTypesPre23.vbs";
	private static final String VALIDATE_QC_DOMAIN_AND_PROJECT = "validateQCDomainAndProject.vbs";
	private static final String VALIDATE_QC_DOMAIN_AND_PROJECT_AND_REQUIREMENT_TYPE = "validateQCDomainAndProjectAndRequirementType.vbs";
	private static final String VALIDATE_QC_DOMAIN_AND_PROJECT_AND_REQUIREMENT_TYPE_PRE23 = "validateQCDomainAndProjectAndRequirementTypePre23.vbs";
	private static final String GET_QC_DEFECT_FIELDS = "getQCDefectFields.vbs";
	private static final String GET_QC_REQUIREMENT_FIELDS = "getQCRequirementFields.vbs";
	private static final String GET_QC_REQUIREMENT_FIELDS_PRE23 = "getQCRequirementFieldsPre23.vbs";
	private static final String CSCRIPT_EXE = "cscript.exe";
	/**
	 * getCscriptExe returns this absolute path whenever the file exists; otherwise the bare
	 * CSCRIPT_EXE name is passed and left for the operating system to find.
	 */
	private static final String CSCRIPT_EXE_64 = "C:\\Windows\\SysWOW64\\cscript.exe";
	private static final String SCRIPTS = "scripts";
	/**
	 * Only the first element with this tag is read; its text becomes the message of the thrown
	 * Exception.
	 */
	private static final String ERROR = "error";
	/**
	 * Script output before the first occurrence of this character is dropped before parsing.
	 */
	private static final String START_CHARACTER = "<";
	private static final String DOMAIN = "domain";
	private static final String PROJECT = "project";
	private static final String TYPE = "type";
	private static final String FIELD = "field";
	private static final String VALUE = "value";
	private static final String RELEASE = "release";
	private static final String CYCLE = "cycle";
	/**
	 * The attribute names from here down are read from field, release and cycle elements of the
	 * script output.
	 */
	private static final String ID = "ID";
	private static final String NAME = "Name";
	private static final String COLUMN_NAME = "ColumnName";
	private static final String COLUMN_TYPE = "ColumnType";
	private static final String USER_LABEL = "UserLabel";
	private static final String EDIT_STYLE = "EditStyle";
	private static final String IS_HISTORY = "IsHistory";
	private static final String IS_MULTI_VALUE = "IsMultiValue";
	private static final String IS_REQUIRED = "IsRequired";
	private static final String SUPPORTS_HISTORY = "SupportsHistory";

	/**
	 * Succeeds only by returning normally: the parsed document is discarded, and any failure
	 * surfaces as the Exception from getProcessDocument.
	 */
	public static void validateDomainAndProject(String url, String user,
			String password, String domain, String project) throws Exception {
		// The process receives its arguments in exactly this order, so the script path must stay
		// second and the connection values after it.
		String[] scriptParms = new String[] { getCscriptExe(),
				getValidateQCDomainAndProjectScript().getAbsolutePath(), url,
				user, password, domain, project };

		getProcessDocument(scriptParms);
	}

	/**
	 * supportsAllTypes selects which of the two validation scripts runs; requirementType is passed
	 * as the last argument.
	 */
	public static void validateDomainAndProjectAndRequirementType(String url,
			String user, String password, String domain, String project,
			String requirementType, boolean supportsAllTypes) throws Exception {
		String[] scriptParms = new String[] {
				getCscriptExe(),
				getValidateQCDomainAndProjectAndRequirementTypeScript(
						supportsAllTypes).getAbsolutePath(), url, user,
				password, domain, project, requirementType };

		getProcessDocument(scriptParms);
	}

	/**
	 * Returns the text of every type element in document order; output with no type elements gives
	 * an empty list.
	 */
	public static List<String> getRequirementTypes(String url, String user,
			String password, String domain, String project,
			boolean supportsAllTypes) throws Exception {
		String[] scriptParms = new String[] { getCscriptExe(),
				getGetRequirementTypesScript(supportsAllTypes)
						.getAbsolutePath(), url, user, password, domain,
				project };

		Document document = getProcessDocument(scriptParms);
		NodeList typeNodes = document.getElementsByTagName(TYPE);

		List<String> typeList = new ArrayList<String>();
		for (int i = 0; i < typeNodes.getLength(); i++) {
			Element typeNode = (Element) typeNodes.item(i);
			typeList.add(typeNode.getTextContent());
		}
		return typeList;
	}

	/**
	 * Collects the text of each domain element in the script output, in document order.
	 */
	public static List<String> getDomains(String url, String user,
			String password) throws Exception {
		String[] scriptParms = new String[] { getCscriptExe(),
				getGetDomainsScript().getAbsolutePath(), url, user, password };

		Document document = getProcessDocument(scriptParms);
		NodeList domainNodes = document.getElementsByTagName(DOMAIN);

		List<String> domainList = new ArrayList<String>();
		for (int i = 0; i < domainNodes.getLength(); i++) {
			Element domainNode = (Element) domainNodes.item(i);
			domainList.add(domainNode.getTextContent());
		}
		return domainList;
	}

	/**
	 * The domain is passed after the credentials, and each project element's text is collected in
	 * document order.
	 */
	public static List<String> getProjects(String url, String user,
			String password, String domain) throws Exception {
		String[] scriptParms = new String[] { getCscriptExe(),
				getGetProjectsScript().getAbsolutePath(), url, user, password,
				domain };

		Document document = getProcessDocument(scriptParms);
		NodeList projectNodes = document.getElementsByTagName(PROJECT);

		List<String> projectList = new ArrayList<String>();
		for (int i = 0; i < projectNodes.getLength(); i++) {
			Element projectNode = (Element) projectNodes.item(i);
			projectList.add(projectNode.getTextContent());
		}
		return projectList;
	}

	/**
	 * Builds one QualityCenterField per field element. Missing attributes come back from the DOM
	 * as empty strings, and the four flags go through getBooleanValue. For example, <field
	 * ColumnName="c1" IsRequired="-1"><value>a</value></field> gives column name "c1", required
	 * true, the other flags false, and values ["a"].
	 */
	public static List<QualityCenterField> getFields(Document document)
			throws Exception {
		List<QualityCenterField> fields = new ArrayList<QualityCenterField>();

		NodeList fieldNodes = document.getElementsByTagName(FIELD);
		for (int i = 0; i < fieldNodes.getLength(); i++) {
			Element fieldNode = (Element) fieldNodes.item(i);

			QualityCenterField field = new QualityCenterField();
			field.setColumnName(fieldNode.getAttribute(COLUMN_NAME));
			field.setColumnType(fieldNode.getAttribute(COLUMN_TYPE));
			field.setEditStyle(fieldNode.getAttribute(EDIT_STYLE));
			field.setUserLabel(fieldNode.getAttribute(USER_LABEL));
			field.setHistory(getBooleanValue(fieldNode
					.getAttribute(IS_HISTORY)));
			field.setMultiValue(getBooleanValue(fieldNode
					.getAttribute(IS_MULTI_VALUE)));
			field.setRequired(getBooleanValue(fieldNode
					.getAttribute(IS_REQUIRED)));
			field.setSupportsHistory(getBooleanValue(fieldNode
					.getAttribute(SUPPORTS_HISTORY)));

			// getElementsByTagName searches all descendants, so value elements nested at any depth
			// under the field are collected.
			NodeList valueNodes = fieldNode.getElementsByTagName(VALUE);
			// A field with no value descendants still receives a list, empty in that case.
			if (valueNodes != null) {
				List<String> values = new ArrayList<String>();
				for (int j = 0; j < valueNodes.getLength(); j++) {
					values.add(valueNodes.item(j).getTextContent());
				}
				field.setFieldValues(values);
			}
			fields.add(field);
		}
		return fields;
	}

	/**
	 * Returns the Name attribute of every release element, duplicates kept, in document order.
	 */
	public static List<String> getReadableReleaseValues(Document document)
			throws Exception {
		List<String> releaseValues = new ArrayList<String>();

		NodeList releaseNodes = document.getElementsByTagName(RELEASE);
		if (releaseNodes != null) {
			for (int i = 0; i < releaseNodes.getLength(); i++) {
				Element releaseNode = (Element) releaseNodes.item(i);
				releaseValues.add(releaseNode.getAttribute(NAME));
			}
		}
		return releaseValues;
	}

	/**
	 * Formats each release as "ID (Name)". For example, ID "5" and Name "R1" give "5 (R1)", and a
	 * release lacking both attributes gives " ()".
	 */
	public static List<String> getTechnicalReleaseValues(Document document)
			throws Exception {
		List<String> releaseValues = new ArrayList<String>();

		NodeList releaseNodes = document.getElementsByTagName(RELEASE);
		if (releaseNodes != null) {
			for (int i = 0; i < releaseNodes.getLength(); i++) {
				Element releaseNode = (Element) releaseNodes.item(i);
				releaseValues.add(new StringBuilder()
						.append(releaseNode.getAttribute(ID)).append(" (")
						.append(releaseNode.getAttribute(NAME)).append(")")
						.toString());
			}
		}
		return releaseValues;
	}

	/**
	 * Scans every cycle element in the document whatever its parent, keeping first-seen order. The
	 * contains check is a linear search, so cost grows with the square of the cycle count.
	 */
	public static List<String> getReadableReleaseCycleValues(Document document)
			throws Exception {
		List<String> releaseCycleValues = new ArrayList<String>();

		NodeList releaseCycleNodes = document.getElementsByTagName(CYCLE);
		if (releaseCycleNodes != null) {
			for (int i = 0; i < releaseCycleNodes.getLength(); i++) {
				Element releaseCycleNode = (Element) releaseCycleNodes.item(i);
				// each cycle name is listed only once
				if (!releaseCycleValues.contains(releaseCycleNode
						.getAttribute(NAME))) {
					releaseCycleValues.add(releaseCycleNode.getAttribute(NAME));
				}
			}
		}
		return releaseCycleValues;
	}

	/**
	 * Formats each cycle as "cycleID (releaseName > cycleName)". For example, cycle ID "7" named
	 * "C1" under release "R1" gives "7 (R1 > C1)". Unlike the readable list, duplicates are kept,
	 * and cycles that are not inside a release element are skipped.
	 */
	public static List<String> getTechnicalReleaseCycleValues(Document document)
			throws Exception {
		List<String> releaseCycleValues = new ArrayList<String>();

		NodeList releaseNodes = document.getElementsByTagName(RELEASE);
		if (releaseNodes != null) {
			for (int i = 0; i < releaseNodes.getLength(); i++) {
				Element releaseNode = (Element) releaseNodes.item(i);
				NodeList releaseCycleNodes = releaseNode
						.getElementsByTagName(CYCLE);
				if (releaseCycleNodes != null) {
					for (int j = 0; j < releaseCycleNodes.getLength(); j++) {
						Element releaseCycleNode = (Element) releaseCycleNodes
								.item(j);
						releaseCycleValues.add(new StringBuilder()
								.append(releaseCycleNode.getAttribute(ID))
								.append(" (")
								.append(releaseNode.getAttribute(NAME))
								.append(" > ")
								.append(releaseCycleNode.getAttribute(NAME))
								.append(")").toString());
					}
				}
			}
		}
		return releaseCycleValues;
	}

	/**
	 * Only the exact string "-1" yields true; null, "", "1" and "true" all yield false.
	 */
	private static boolean getBooleanValue(String attributeValue) {
		if (attributeValue != null && attributeValue.equals("-1")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the parsed document without extracting anything, so the caller can pass it to
	 * getFields.
	 */
	public static Document getDefectFields(String url, String user,
			String password, String domain, String project) throws Exception {
		String[] scriptParms = new String[] { getCscriptExe(),
				getGetDefectFieldsScript().getAbsolutePath(), url, user,
				password, domain, project };

		return getProcessDocument(scriptParms);
	}

	/**
	 * supportsAllTypes picks the script variant, and requirementType goes last in the argument
	 * list.
	 */
	public static Document getRequirementFields(String url, String user,
			String password, String domain, String project,
			String requirementType, boolean supportsAllTypes) throws Exception {
		String[] scriptParms = new String[] {
				getCscriptExe(),
				getGetRequirementFieldsScript(supportsAllTypes)
						.getAbsolutePath(), url, user, password, domain,
				project, requirementType };

		return getProcessDocument(scriptParms);
	}

	private static Document getProcessDocument(String[] scriptParms)
			throws Exception {
		// Substitutes values into a fresh array, leaving the caller's array as it was.
		String[] parms = new String[scriptParms.length];
		// null or empty parameters are passed as a pair of double quotes
		for (int i = 0; i < scriptParms.length; i++) {
			if (scriptParms[i] == null || scriptParms[i].length() == 0) {
				parms[i] = "\"\"";
			} else {
				parms[i] = scriptParms[i];
			}
		}

		// The process is started before the timer is armed, so the timer always has a process to
		// destroy.
		final Process process = Runtime.getRuntime().exec(parms);

		// The delay comes from this plug-in preference and is passed unchanged to runAfterDelay.
		int timeout = Activator.getDefault().getPreferenceStore()
				.getInt("pref_script_execution_timeout");

		// Destroying the process closes its output, so the read loop below ends and waitFor
		// returns. The resulting exit value is then handled by the check after it.
		Activator.runAfterDelay(new Runnable() {
			public void run() {
				process.destroy();
			}
		}, timeout);

		BufferedReader br = new BufferedReader(new InputStreamReader(
				process.getInputStream()));
		String line;
		StringBuffer sb = new StringBuffer();
		// Lines are joined without separators, so output "<a>" and "<b/>" on two lines is parsed
		// as "<a><b/>".
		while ((line = br.readLine()) != null) {
			sb.append(line);
		}

		br.close();
		process.getOutputStream().close();
		process.getInputStream().close();
		process.getErrorStream().close();
		// waitFor must come before exitValue, which throws IllegalThreadStateException while the
		// process is still running.
		process.waitFor();

		// a non-zero exit value is reported as a timeout
		if (process.exitValue() != 0) {
			throw new Exception(Messages.QC_Server_timeout);
		}

		// skip any output preceding the XML document
		String processOutput = sb.toString();
		// Output "x<r/>" gives start 1 and parses "<r/>". When no "<" exists, the whole output is
		// passed to the parser.
		int start = processOutput.indexOf(START_CHARACTER);
		if (start == -1) {
			start = 0;
		}
		Document document = CcfXmlHelper.createDocument(processOutput
				.substring(start));
		// An error element anywhere in the document aborts the call, even when other data was
		// printed alongside it.
		NodeList errorNodes = document.getElementsByTagName(ERROR);
		if (errorNodes.getLength() > 0) {
			Element errorNode = (Element) errorNodes.item(0);
			throw new Exception(errorNode.getTextContent());
		}

		return document;
	}

	/**
	 * Resolves the bundle entry "/scripts/getQCDomains.vbs" through FileLocator to a file URL,
	 * whose path becomes the cached File.
	 */
	private static File getGetDomainsScript() throws URISyntaxException,
			IOException {
		if (getDomainsScript == null) {
			getDomainsScript = new File(FileLocator.resolve(
					Platform.getBundle("com.galroto.ccf.ui").getEntry(
							"/" + SCRIPTS + "/"
									+ GET_QC_DOMAINS)).getFile());
		}
		return getDomainsScript;
	}

	/**
	 * Resolved the same way as the domains script and cached after the first call.
	 */
	private static File getGetProjectsScript() throws URISyntaxException,
			IOException {
		if (getProjectsScript == null) {
			getProjectsScript = new File(FileLocator.resolve(
					Platform.getBundle("com.galroto.ccf.ui").getEntry(
							"/" + SCRIPTS + "/"
									+ GET_QC_PROJECTS)).getFile());
		}
		return getProjectsScript;
	}

	/**
	 * For example, a call with true resolves getQCRequirementTypes.vbs, and a following call with
	 * false sees a different name and replaces the cache with the Pre23 script.
	 */
	private static File getGetRequirementTypesScript(boolean supportsAllTypes)
			throws URISyntaxException, IOException {
		// Resolved and cached on first use, and resolved again when the flag asks for the other of
		// the two variants: the current script and the Pre23 variant.
		if (getRequirementTypesScript == null || !getRequirementTypesScript.getName().equals(
				supportsAllTypes ? GET_QC_REQUIREMENT_TYPES : GET_QC_REQUIREMENT_TYPES_PRE23)) {
			String getQcRequirementTypes;
			if (supportsAllTypes) {
				getQcRequirementTypes = GET_QC_REQUIREMENT_TYPES;
			} else {
				getQcRequirementTypes = GET_QC_REQUIREMENT_TYPES_PRE23;
			}
			getRequirementTypesScript = new File(FileLocator.resolve(
					Platform.getBundle("com.galroto.ccf.ui").getEntry(
							"/" + SCRIPTS + "/"
									+ getQcRequirementTypes)).getFile());
		}
		return getRequirementTypesScript;
	}

	/**
	 * Has no variant, so only the null check decides whether to resolve.
	 */
	private static File getValidateQCDomainAndProjectScript()
			throws URISyntaxException, IOException {
		if (validateQCDomainAndProjectScript == null) {
			validateQCDomainAndProjectScript = new File(FileLocator.resolve(
					Platform.getBundle("com.galroto.ccf.ui").getEntry(
							"/" + SCRIPTS + "/"
									+ VALIDATE_QC_DOMAIN_AND_PROJECT))
					.getFile());
		}
		return validateQCDomainAndProjectScript;
	}

	/**
	 * The returned File always matches the current flag, because the cached name is checked on
	 * every call.
	 */
	private static File getValidateQCDomainAndProjectAndRequirementTypeScript(
			boolean supportsAllTypes) throws URISyntaxException, IOException {
		// Resolved and cached on first use, and resolved again when the flag asks for the other of
		// the two variants: the current script and the Pre23 variant.
		if (validateQCDomainAndProjectAndRequirementTypeScript == null
				|| !validateQCDomainAndProjectAndRequirementTypeScript.getName().equals(supportsAllTypes
						? VALIDATE_QC_DOMAIN_AND_PROJECT_AND_REQUIREMENT_TYPE
						: VALIDATE_QC_DOMAIN_AND_PROJECT_AND_REQUIREMENT_TYPE_PRE23)) {
			String validateQcDomainAndProjectAndRequirementType;
			if (supportsAllTypes) {
				validateQcDomainAndProjectAndRequirementType = VALIDATE_QC_DOMAIN_AND_PROJECT_AND_REQUIREMENT_TYPE;
			} else {
				validateQcDomainAndProjectAndRequirementType = VALIDATE_QC_DOMAIN_AND_PROJECT_AND_REQUIREMENT_TYPE_PRE23;
			}
			validateQCDomainAndProjectAndRequirementTypeScript = new File(
					FileLocator.resolve(
							Platform.getBundle("com.galroto.ccf.ui").getEntry(
									"/"
											+ SCRIPTS
											+ "/"
											+ validateQcDomainAndProjectAndRequirementType))
							.getFile());
		}
		return validateQCDomainAndProjectAndRequirementTypeScript;
	}

	/**
	 * Resolved once, from the scripts folder of the same bundle as the other scripts.
	 */
	private static File getGetDefectFieldsScript() throws URISyntaxException,
			IOException {
		if (getDefectFieldsScript == null) {
			getDefectFieldsScript = new File(FileLocator.resolve(
					Platform.getBundle("com.galroto.ccf.ui").getEntry(
							"/" + SCRIPTS + "/"
									+ GET_QC_DEFECT_FIELDS)).getFile());
		}
		return getDefectFieldsScript;
	}

	/**
	 * Alternating flags between calls re-resolves the requirement-fields script each time.
	 */
	private static File getGetRequirementFieldsScript(boolean supportsAllTypes)
			throws URISyntaxException, IOException {
		// Resolved and cached on first use, and resolved again when the flag asks for the other of
		// the two variants: the current script and the Pre23 variant.
		if (getRequirementFieldsScript == null || !getRequirementFieldsScript.getName().equals(
				supportsAllTypes ? GET_QC_REQUIREMENT_FIELDS : GET_QC_REQUIREMENT_FIELDS_PRE23)) {
			String getRequirementFields;
			if (supportsAllTypes) {
				getRequirementFields = GET_QC_REQUIREMENT_FIELDS;
			} else {
				getRequirementFields = GET_QC_REQUIREMENT_FIELDS_PRE23;
			}
			getRequirementFieldsScript = new File(FileLocator.resolve(
					Platform.getBundle("com.galroto.ccf.ui").getEntry(
							"/" + SCRIPTS + "/"
									+ getRequirementFields)).getFile());
		}
		return getRequirementFieldsScript;
	}

	/**
	 * The existence check runs on every call and its result is never cached.
	 */
	private static String getCscriptExe() {
		File cscript64File = new File(CSCRIPT_EXE_64);
		if (cscript64File.exists()) {
			return CSCRIPT_EXE_64;
		}

		return CSCRIPT_EXE;
	}

}
