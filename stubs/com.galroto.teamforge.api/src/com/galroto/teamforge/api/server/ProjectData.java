/* Stand-in for the TeamForge server (not the real product): a stored project. */
package com.galroto.teamforge.api.server;

import com.galroto.teamforge.api.main.FieldDO;
import com.galroto.teamforge.api.main.ProjectDO;

import java.util.ArrayList;
import java.util.List;

/**
 * A project as stored in the server's data file: the {@link ProjectDO} fields plus its members'
 * user names and the fields of its document folders (e.g. {@code status}).
 */
public class ProjectData extends ProjectDO {
    private List<String> members = new ArrayList<>();
    private List<FieldDO> documentFolderFields = new ArrayList<>();

    /** @return the user names of the project members */
    public List<String> getMembers() {
        return members;
    }

    /** @param members the user names of the project members */
    public void setMembers(List<String> members) {
        this.members = members;
    }

    /** @return the fields of the project's document folders */
    public List<FieldDO> getDocumentFolderFields() {
        return documentFolderFields;
    }

    /** @param documentFolderFields the fields of the project's document folders */
    public void setDocumentFolderFields(List<FieldDO> documentFolderFields) {
        this.documentFolderFields = documentFolderFields;
    }
}
