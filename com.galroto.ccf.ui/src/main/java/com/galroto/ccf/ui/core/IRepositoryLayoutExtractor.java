package com.galroto.ccf.ui.core;

/**
 * Reads the layout of a repository of one participant kind.
 */
public interface IRepositoryLayoutExtractor {

    /**
     * @param repositoryId
     *            the repository id on the participant's side
     * @return the repository's layout
     * @throws Exception
     *             if the layout cannot be read
     */
    GenericArtifact getRepositoryLayout(String repositoryId) throws Exception;
}
