package com.galroto.ccf.ui.editors;

import com.galroto.ccf.api.model.CcfCoreProperty;
import com.galroto.ccf.api.model.Direction;
import com.galroto.ccf.api.model.DirectionConfig;
import com.galroto.ccf.api.model.Landscape;
import com.galroto.ccf.api.model.LandscapeConfig;
import com.galroto.ccf.api.model.ParticipantConfig;
import com.galroto.desktop.IGalroToSite;

import java.util.Objects;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/**
 * Input of the landscape editor: the landscape site and the landscape data loaded for it.
 * Inputs of the same site are equal, so a landscape opens in one editor only.
 */
public class CcfEditorInput implements IEditorInput {

    private final IGalroToSite site;

    private final Landscape landscape;

    private final Direction[] directions;

    private final LandscapeConfig[] landscapeConfigs;

    private final ParticipantConfig[] participantConfigs;

    private final DirectionConfig[] directionConfigs;

    private final CcfCoreProperty[] forwardCoreProperties;

    private final CcfCoreProperty[] reverseCoreProperties;

    /**
     * Creates the input.
     *
     * @param site
     *            the landscape site
     * @param landscape
     *            the landscape
     * @param directions
     *            forward direction at index 0, reverse at index 1
     * @param landscapeConfigs
     *            landscape configs
     * @param participantConfigs
     *            participant configs
     * @param directionConfigs
     *            direction configs
     * @param forwardCoreProperties
     *            core properties of the forward direction, or null
     * @param reverseCoreProperties
     *            core properties of the reverse direction, or null
     */
    public CcfEditorInput(IGalroToSite site, Landscape landscape, Direction[] directions,
            LandscapeConfig[] landscapeConfigs, ParticipantConfig[] participantConfigs,
            DirectionConfig[] directionConfigs, CcfCoreProperty[] forwardCoreProperties,
            CcfCoreProperty[] reverseCoreProperties) {
        this.site = site;
        this.landscape = landscape;
        this.directions = directions;
        this.landscapeConfigs = landscapeConfigs;
        this.participantConfigs = participantConfigs;
        this.directionConfigs = directionConfigs;
        this.forwardCoreProperties = forwardCoreProperties;
        this.reverseCoreProperties = reverseCoreProperties;
    }

    /**
     * Returns the landscape site.
     */
    public IGalroToSite getSite() {
        return site;
    }

    /**
     * Returns the landscape.
     */
    public Landscape getLandscape() {
        return landscape;
    }

    /**
     * Returns the forward (index 0) and reverse (index 1) directions.
     */
    public Direction[] getDirections() {
        return directions;
    }

    /**
     * Returns the landscape configs.
     */
    public LandscapeConfig[] getLandscapeConfigs() {
        return landscapeConfigs;
    }

    /**
     * Returns the participant configs.
     */
    public ParticipantConfig[] getParticipantConfigs() {
        return participantConfigs;
    }

    /**
     * Returns the direction configs.
     */
    public DirectionConfig[] getDirectionConfigs() {
        return directionConfigs;
    }

    /**
     * Returns the forward direction's core properties, or null.
     */
    public CcfCoreProperty[] getForwardCoreProperties() {
        return forwardCoreProperties;
    }

    /**
     * Returns the reverse direction's core properties, or null.
     */
    public CcfCoreProperty[] getReverseCoreProperties() {
        return reverseCoreProperties;
    }

    /**
     * Returns the landscape name.
     */
    public String getName() {
        return landscape.getName();
    }

    /**
     * Returns the landscape name.
     */
    public String getToolTipText() {
        return getName();
    }

    /**
     * Returns false: the input is not remembered in the recent list.
     */
    public boolean exists() {
        return false;
    }

    /**
     * Returns null: no image.
     */
    public ImageDescriptor getImageDescriptor() {
        return null;
    }

    /**
     * Returns null: the editor is not restored on restart.
     */
    public IPersistableElement getPersistable() {
        return null;
    }

    /**
     * Returns null: no adapters.
     */
    public <T> T getAdapter(Class<T> adapter) {
        return null;
    }

    /**
     * Inputs of the same landscape site are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CcfEditorInput)) {
            return false;
        }
        return Objects.equals(site, ((CcfEditorInput) obj).site);
    }

    /**
     * Hash of the landscape site.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(site);
    }
}
