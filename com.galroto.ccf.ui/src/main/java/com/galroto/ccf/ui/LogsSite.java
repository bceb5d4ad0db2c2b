/*
 * Shows a landscape's log files as a tree node. With no direction it acts as a grouping node whose
 * children are one forward and one reverse instance. With a direction it asks the master client
 * for the landscape's directions and lists the log files of the first one as LogFileSite children.
 * The landscape, host name and client are read once from the enclosing landscape site and then
 * served from fields.
 */
package com.galroto.ccf.ui;

import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.api.model.Direction;
import com.galroto.ccf.api.model.Directions;
import com.galroto.ccf.api.model.Landscape;
import com.galroto.ccf.api.model.LogFile;
import com.galroto.desktop.GalroToSite;
import com.galroto.desktop.ExceptionSite;
import com.galroto.desktop.IGalroToSite;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Image;

public class LogsSite extends AbstractCcfSite {

	private Directions direction;
	private Landscape landscape;
	private String host;
	private CcfMasterClient ccfMasterClient;

	public LogsSite(GalroToSite parent, int sequence, Directions direction) {
		super(parent, sequence);
		this.direction = direction;
		ILandscapeSite landscapeSite = getLandscapeSite();
		// If reading the landscape or parsing the host URL fails, the error is reported and those
		// fields stay null, but the client is still fetched below.
		try {
			this.landscape = landscapeSite.getLandscape();
			host = new URL(landscapeSite.getHost()).getHost();
		} catch (Exception e) {
			com.galroto.desktop.Activator.handleError(e);
		}
		this.ccfMasterClient = landscapeSite.getCcfMasterClient();
	}
	
	public String getText() {
		// A null direction labels the grouping node; otherwise the label reads source => target,
		// and REVERSE starts from the participant system.
		if (direction == null)
			return Messages.LogsSite_0;
		else
			if (direction.equals(Directions.REVERSE))
				return landscape.getParticipant().getSystemId() + " => "
						+ landscape.getTeamForge().getSystemId();
			else
				return landscape.getTeamForge().getSystemId() + " => "
						+ landscape.getParticipant().getSystemId();
	}

	public Image getImage() {
		return Activator.getDefault().getImageRegistry().get("logs.gif");
	}

	public boolean hasChildren() {
		return true;
	}

	protected IGalroToSite[] getChildSites() {
		// The grouping node builds its two children under itself, forward at sequence 0 and
		// reverse at 1.
		if (direction == null) {
			LogsSite forwardLogs = new LogsSite(this, 0, Directions.FORWARD);
			LogsSite reverseLogs = new LogsSite(this, 1, Directions.REVERSE);
			return new IGalroToSite[] { forwardLogs, reverseLogs };
		}
		try {
			List<IGalroToSite> childSites = new ArrayList<IGalroToSite>();
			Direction[] directions = getCcfMasterClient().getDirections(landscape,
					direction, false);
			// Only the first matching direction's log files are listed; if none match, an empty
			// array is returned.
			if (directions != null && directions.length > 0) {
				LogFile[] logFiles = getCcfMasterClient().getLogFiles(
						directions[0], false);
				int sequence = 0;
				for (LogFile logFile : logFiles) {
					childSites.add(new LogFileSite(logFile, this, sequence++));
				}
			}
			IGalroToSite[] childSiteArray = new IGalroToSite[childSites.size()];
			childSites.toArray(childSiteArray);
			return childSiteArray;
		} catch (Exception e) {
			com.galroto.desktop.Activator.handleError(e);
			return new IGalroToSite[] { new ExceptionSite(e) };
		}
	}

	public Directions getDirection() {
		return direction;
	}

	@Override
	public CcfMasterClient getCcfMasterClient() {
		return ccfMasterClient;
	}

	@Override
	public Landscape getLandscape() {
		return landscape;
	}

	public String getHost() {
		return host;
	}

}
