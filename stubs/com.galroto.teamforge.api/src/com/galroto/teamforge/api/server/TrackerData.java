/* Stand-in for the TeamForge server (not the real product): a stored tracker. */
package com.galroto.teamforge.api.server;

import com.galroto.teamforge.api.main.FieldDO;
import com.galroto.teamforge.api.tracker.TrackerDO;

import java.util.ArrayList;
import java.util.List;

/**
 * A tracker as stored in the server's data file: the {@link TrackerDO} fields plus its fields.
 */
public class TrackerData extends TrackerDO {
    private List<FieldDO> fields = new ArrayList<>();

    /** @return the tracker's fields with their values */
    public List<FieldDO> getFields() {
        return fields;
    }

    /** @param fields the tracker's fields with their values */
    public void setFields(List<FieldDO> fields) {
        this.fields = fields;
    }
}
