/* Stand-in for the TeamForge server (not the real product): a stored document. */
package com.galroto.teamforge.api.server;

import com.galroto.teamforge.api.docman.DocumentDO;

/**
 * A document as stored in the server's data file: the {@link DocumentDO} fields plus the content
 * of its current version, Base64-encoded.
 */
public class DocumentData extends DocumentDO {
    private String content;

    /** @return the Base64-encoded content of the current version */
    public String getContent() {
        return content;
    }

    /** @param content the Base64-encoded content of the current version */
    public void setContent(String content) {
        this.content = content;
    }
}
