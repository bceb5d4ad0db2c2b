/*
 * Sorts ScrumWorks repository mapping sites by the kind of repository they point to. The
 * constructor replaces the given sequence with a fixed rank taken from the repository ID's suffix,
 * and compareTo sorts by that rank first.
 */
package com.galroto.ccf.ui.swp;

import com.galroto.ccf.api.model.RepositoryMapping;
import com.galroto.ccf.ui.AbstractCcfSite;
import com.galroto.ccf.ui.RepositoryMappingSite;
import com.galroto.desktop.GalroToSite;

public class SwpRepositoryMappingSite extends RepositoryMappingSite {
	public SwpRepositoryMappingSite(RepositoryMapping repositoryMapping,
			GalroToSite parent, int sequence) {
		super(repositoryMapping, parent, sequence);
		String repositoryId = repositoryMapping.getParticipantRepositoryId();
		// Ranks are PBI 0, Task 1, Product 2, Release 3 and MetaData 4; any other suffix keeps the
		// sequence passed in.
		if (repositoryId.endsWith("PBI")) {
			setSequence(0);
		}
		else if (repositoryId.endsWith("Task")) {
			setSequence(1);
		}
		else if (repositoryId.endsWith("Product")) {
			setSequence(2);
		}
		else if (repositoryId.endsWith("Release")) {
			setSequence(3);
		}
		else if (repositoryId.endsWith("MetaData")) {
			setSequence(4);
		}
	}

	@Override
	public int compareTo(Object compareToObject) {
		// Equal sequences, or an object that isn't a site, fall through to the superclass order.
		if (compareToObject instanceof AbstractCcfSite) {
			AbstractCcfSite compareToSite = (AbstractCcfSite) compareToObject;
			if (getSequence() > compareToSite.getSequence()) {
				return 1;
			}
			else if (getSequence() < compareToSite.getSequence()) {
				return -1;
			}
		}
		return super.compareTo(compareToObject);
	}
}
