/* Stand-in for the host's TeamForge part (not the real product): the model of a project. */
package com.galroto.ee.tracker.core.common.model;

/**
 * A TeamForge project with the (lazily loaded) field data of its document folders.
 */
public class Project {
    private final String id;
    private final String path;
    private final FieldContainer documentFolder = new FieldContainer();
    private boolean documentFolderFieldsCached;

    /**
     * @param id the project id
     * @param path the project path
     */
    public Project(String id, String path) {
        this.id = id;
        this.path = path;
    }

    /** @return the project id */
    public String getId() {
        return id;
    }

    /** @return the project path, e.g. {@code projects.foo} */
    public String getPath() {
        return path;
    }

    /** @return whether the document folder fields are loaded */
    public boolean isDocumentFolderFieldsCached() {
        return documentFolderFieldsCached;
    }

    /** @return the fields of the project's document folders (empty until loaded) */
    public FieldContainer getDocumentFolder() {
        return documentFolder;
    }

    /**
     * Stores the loaded document folder fields.
     *
     * @param fields the fields
     */
    public void setDocumentFolderFields(Field[] fields) {
        documentFolder.fields = fields;
        documentFolderFieldsCached = true;
    }

    /**
     * The fields of one kind of object.
     */
    public static class FieldContainer {
        private Field[] fields = new Field[0];

        /**
         * @param name a field name
         * @return the field of that name, or null
         */
        public Field getFieldByName(String name) {
            for (Field field : fields) {
                if (field.getName() != null && field.getName().equals(name)) {
                    return field;
                }
            }
            return null;
        }
    }
}
