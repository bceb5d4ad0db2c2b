/*
 * Connects the CCF desktop UI to a ScrumWorks Pro participant. It sets how ScrumWorks repositories
 * are shown and which mapping options they offer. Its static helpers build a SOAP endpoint for the
 * ScrumWorks service, read product IDs out of repository IDs and format team sprint labels. The
 * endpoint is built from the CCF master's participant and landscape configs; when the landscape
 * configs can't be read, it uses credentials typed into a dialog, cached per URL until
 * clearCredentials empties the cache.
 */
package com.galroto.ccf.ui.swp;

import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.api.model.LandscapeConfig;
import com.galroto.ccf.api.model.ParticipantConfig;
import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.CcfParticipant;
import com.galroto.ccf.ui.Credentials;
import com.galroto.ccf.ui.IMappingSection;
import com.galroto.ccf.ui.dialogs.ParticipantCredentialsDialog;
import com.danube.scrumworks.api2.client.ScrumWorksAPIService;
import com.danube.scrumworks.api2.client.Sprint;
import com.danube.scrumworks.api2.client.Team;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Service;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class ScrumWorksCcfParticipant extends CcfParticipant {

	public static final String GMT_TIME_ZONE_STRING = "GMT";
	/**
	 * Formats in GMT to match convertToGMTAbsoluteDate, which yields midnight GMT, so the printed
	 * day equals the sprint's calendar day in the source timezone.
	 */
	public static final SimpleDateFormat sprintDateFormat;

	public static final String TEMPLATE_TASKS = "TemplateTasks";
	public static final String TEMPLATE_TASKS_FLEX_FIELD = "TemplateTasksFlexField";
	public static final String TEMPLATE_PBIS = "TemplatePBIs";

	public static final String TEMPLATE_PRODUCTS = "TemplateProducts";
	public static final String TEMPLATE_RELEASES = "TemplateReleases";
	public static final String TEMPLATE_METADATA = "TemplateMetaData";

	static {
		sprintDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		sprintDateFormat.setTimeZone(TimeZone.getTimeZone(GMT_TIME_ZONE_STRING));
	}

	/**
	 * Filled only on the dialog path of getScrumWorksEndpoint(CcfMasterClient), keyed by the
	 * service URL, so each URL prompts once until clearCredentials.
	 */
	private static Map<String, Credentials> credentialsMap = new HashMap<String, Credentials>();

	/**
	 * Static so the Runnable run on the UI thread can store the dialog, and the calling thread can
	 * read its credentials once syncExec returns.
	 */
	private static ParticipantCredentialsDialog participantCredentialsDialog;

	@Override
	public Image getImage() {
		return Activator.getDefault().getImage("logo_swp.png");
	}

	@Override
	public String getNewRepositoryMappingVersion() {
		return "0";
	}

	@Override
	public boolean showResetDate() {
		return false;
	}

	@Override
	public boolean showResetVersion() {
		return true;
	}

	@Override
	public String getResetRepositoryMappingVersion(Timestamp timestamp) {
		return "0";
	}

	@Override
	public String getEntityType(String repositoryId) {
		return SWPMetaData.retrieveSWPTypeFromRepositoryId(repositoryId).toString();
	}

	@Override
	public boolean allowAsTargetRepository(String repositoryId) {
		// Metadata repositories are never offered as targets; all other IDs defer to the
		// superclass.
		if (repositoryId.endsWith("-MetaData")) {
			return false;
		}
		return super.allowAsTargetRepository(repositoryId);
	}

	@Override
	public String getFriendlyName(String repositoryUrl, String repositoryId, Object helperClass) {
		// The name is the text before "(" plus the suffix after ")-", pluralised unless it ends in
		// "MetaData"; "Foo(12)-PBI" gives "Foo PBIs" and "Foo(12)-MetaData" gives "Foo MetaData".
		// If there is a "(" but no ")-", only "Foo" is returned.
		int index = repositoryId.indexOf("(");
		if (index != -1) {
			StringBuffer stringBuffer = new StringBuffer(repositoryId.substring(0, index));
			index = repositoryId.indexOf(")-");
			if (index != -1) {
				stringBuffer.append(
						new StringBuilder(" ").append(repositoryId.substring(index + 2)).toString());
				if (!repositoryId.endsWith("MetaData")) {
					stringBuffer.append("s");
				}
			}
			return stringBuffer.toString();
		}
		else {
			return super.getFriendlyName(repositoryUrl, repositoryId, helperClass);
		}
	}

	@Override
	public boolean enableFieldMappingEditing(String toType) {
		// Field mapping editing is turned off only for the "TF" target type.
		if (toType.equals("TF")) {
			return false;
		} else {
			return super.enableFieldMappingEditing(toType);
		}
	}

	public static ScrumWorksAPIService getScrumWorksEndpoint(
			CcfMasterClient ccfMasterClient) throws Exception {
		String url = null;
		String user = null;
		String password = null;
		// The URL comes from the first config named ccf.participant.swp.url; if there is none, url
		// stays null and is still used as the cache key.
		ParticipantConfig[] participantConfigs = ccfMasterClient
				.getParticipantConfigs(true);
		for (ParticipantConfig participantConfig : participantConfigs) {
			if (participantConfig.getName().equals(
					"ccf.participant.swp.url")) {
				url = participantConfig.getVal();
				break;
			}
		}
		LandscapeConfig[] landscapeConfigs = null;
		// A failed read leaves landscapeConfigs null, which sends control to the dialog branch
		// below.
		try {
			landscapeConfigs = ccfMasterClient
					.getLandscapeConfigs(true);
		} catch (Exception e) {
			// without landscape configs the user is asked for credentials
		}
		if (landscapeConfigs != null) {
			for (LandscapeConfig landscapeConfig : landscapeConfigs) {
				if (landscapeConfig.getName().equals(
						"ccf.landscape.swp.username")) {
					user = landscapeConfig.getVal();
					// A null username or password becomes an empty string; if the entries are
					// absent, user and password stay null and are passed on like that.
					if (user == null) {
						user = "";
					}
				}
				else if (landscapeConfig.getName().equals(
						"ccf.landscape.swp.password")) {
					String pwd = landscapeConfig.getVal();
					if (pwd == null) {
						pwd = "";
					}
					password = Activator.decodePassword(pwd);
				}
			}
		}
		else {
			// syncExec blocks this thread until the Runnable finishes on the UI thread, so the
			// dialog's credentials can be read straight after.
			Credentials credentials = credentialsMap.get(url);
			if (credentials == null) {
				Display.getDefault().syncExec(
						new Runnable() {
							@Override
							public void run() {
								participantCredentialsDialog = new ParticipantCredentialsDialog(
										Display.getDefault().getActiveShell(),
										"ScrumWorks Pro", null);
								participantCredentialsDialog.open();
							}
						});
				credentials = participantCredentialsDialog.getCredentials();
			}
			// With no credentials, null is returned and nothing is cached, so the next call asks
			// again.
			if (credentials == null) {
				return null;
			}
			user = credentials.getUser();
			password = credentials.getPassword();
			credentialsMap.put(url, credentials);
		}
		return getScrumWorksEndpoint(url, user, password);
	}
	/**
	 * Empties the cache, so the next call that can't read landscape configs shows the dialog
	 * again.
	 */
	public static void clearCredentials() {
		credentialsMap.clear();
	}

	public static ScrumWorksAPIService getScrumWorksEndpoint(String url,
			String user, String password) throws MalformedURLException {
		ScrumWorksAPIService endpoint = null;
		// The URL is treated as the service's WSDL location; the keys put into the request context
		// are the standard JAX-WS username and password properties.
		Service service = Service
				.create(new URL(url), new QName(
						"http://api2.scrumworks.danube.com/",
						"ScrumWorksAPIBeanService"));
		endpoint = service.getPort(ScrumWorksAPIService.class);
		((BindingProvider) endpoint).getRequestContext().put(
				"javax.xml.ws.security.auth.username", user);
		((BindingProvider) endpoint).getRequestContext().put(
				"javax.xml.ws.security.auth.password", password);
		return endpoint;
	}

	/**
	 * Reads the number between the last "(" and the last ")": "Foo(12)-PBI" gives 12. An ID that
	 * is null, has no "(", has ")" not after "(" with a gap, or holds a non-numeric value gives
	 * null.
	 */
	public static final Long retrieveProductIdFromRepositoryId(String repositoryId) {
		Long productId = null;
		if (repositoryId != null) {
			int openIndex = repositoryId.lastIndexOf("(");
			if (openIndex != -1) {
				int closeIndex = repositoryId.lastIndexOf(")");
				if (closeIndex > (openIndex + 1)) {
					try {
						productId = Long.parseLong(
                                repositoryId.substring(openIndex + 1, closeIndex));
					} catch (Exception e) {
								// return null value
					}
				}
			}
		}
		return productId;
	}

	/**
	 * Builds "<team> <start> - <end>" with yyyy-MM-dd GMT dates and adds " -- <sprint name>" only
	 * when the name is not blank; a null team name prints as "null".
	 */
	public static String getTeamSprintStringRepresentation(Sprint sprint, Team team,
			String sourceTimezone) {
		Date startDate = sprint.getStartDate();
		startDate = convertToGMTAbsoluteDate(startDate, sourceTimezone);
		Date endDate = sprint.getEndDate();
		endDate = convertToGMTAbsoluteDate(endDate, sourceTimezone);
		StringBuffer value = new StringBuffer(
				new StringBuilder(String.valueOf(team.getName()))
						.append(" ")
						.append(sprintDateFormat.format(startDate))
						.append(" - ")
						.append(sprintDateFormat.format(endDate)).toString());
		if (sprint.getName() != null && sprint.getName().trim().length() > 0) {
			value
					.append(
							new StringBuilder(" -- ").append(
									sprint.getName()).toString());
		}
		return value.toString();
	}

	/**
	 * Converts a date from a timezone to the absolute time in GMT
	 *
	 * @param dateValue
	 *            the value in the source timezone
	 * @param sourceSystemTimezone
	 *            the source system string timezone
	 * @return the new date value in GMT
	 */
	public static Date convertToGMTAbsoluteDate(Date dateValue,
			String sourceSystemTimezone) {
		// Keeps only year, month and day as seen in the source timezone and rebuilds them at
		// 00:00:00.000 GMT. An instant that falls on the 5th in the source zone but on the 4th in
		// GMT still gives the 5th. An unknown timezone ID makes TimeZone fall back to GMT.
		Calendar cal = new GregorianCalendar(TimeZone
				.getTimeZone(sourceSystemTimezone));
		cal.setLenient(false);
		cal.setTime(dateValue);
		Calendar newCal = new GregorianCalendar(TimeZone
				.getTimeZone(GMT_TIME_ZONE_STRING));
		// same calendar day, at midnight GMT
		newCal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal
				.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		newCal.set(Calendar.MILLISECOND, 0);
		return newCal.getTime();
	}

	@Override
	public IMappingSection getMappingSection() {
		return new ScrumWorksMappingSection();
	}

}
