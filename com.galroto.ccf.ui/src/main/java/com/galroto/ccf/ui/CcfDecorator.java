/*
 * Builds the icons the tree shows for CCF nodes: field-mapping-rule icons with a question overlay
 * for conditional rule types, an overlay for active field mappings, and an error overlay for
 * landscape sites whose cached core statuses include a non-responding core. The nested
 * CompositeImageDescriptor draws each overlay on its base image, and every composite is cached in
 * one map under a string key, so each key creates an image at most once. Because SWT images hold
 * native resources, the cached composites stay allocated until disposeImages is called.
 */
package com.galroto.ccf.ui;

import com.galroto.ccf.api.model.CcfCoreStatus;
import com.galroto.ccf.api.model.CoreState;
import com.galroto.ccf.api.model.Directions;
import com.galroto.ccf.api.model.FieldMapping;
import com.galroto.ccf.api.model.FieldMappingRule;
import com.galroto.ccf.api.model.FieldMappingRuleType;
import com.galroto.desktop.IDecorator;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.CompositeImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

public class CcfDecorator implements IDecorator {

    /**
     * All composites share one key space: "fieldMappingImage.<ordinal>" for rule icons, the
     * mapping kind name for active overlays, and a pair of booleans such as "truefalse" for error
     * overlays.
     */
    private Map<String, Image> imageMap;


    /**
     * Draws the base image at the origin, then the overlay at the given offset, on a canvas the
     * size of the base image.
     */
    class CcfCompositeImage extends CompositeImageDescriptor {

        private Image baseImage;
        private Image overlayImage;
        private int overlayX;
        private int overlayY;

        public CcfCompositeImage (Image baseImage, Image overlayImage, int overlayX, int overlayY) {
            this.baseImage = baseImage;
            this.overlayImage = overlayImage;
            this.overlayX = overlayX;
            this.overlayY = overlayY;
        }

        @Override
        protected void drawCompositeImage(int width, int height) {
            drawImage(baseImage.getImageData(), 0, 0);
            drawImage(overlayImage.getImageData(), overlayX, overlayY);
        }

        @Override
        protected Point getSize() {
            return new Point(baseImage.getBounds().width, baseImage.getBounds().height);
        }

    }

    public CcfDecorator() {
        imageMap = new HashMap<String, Image>();
    }

    public Image getImage(FieldMappingRule fieldMappingRule) {
        Image baseImage = null;
        Image image = null;
        // Constant types get the constant icon, conditional field rules the field icon and
        // value-map types the value-map icon; a direct field rule gets no base image, so null is
        // returned for it.
        if (fieldMappingRule.getType().equals(FieldMappingRuleType.DIRECT_FIELD)) {
            // direct field rules get no image
        } else if (fieldMappingRule.getType().equals(FieldMappingRuleType.CONDITIONAL_CONSTANT) || fieldMappingRule.getType().equals(FieldMappingRuleType.DIRECT_CONSTANT)) {
            baseImage = Activator.getDefault().getImage("constant_field_mapping.gif");
        } else if (fieldMappingRule.getType().equals(FieldMappingRuleType.CONDITIONAL_FIELD) || fieldMappingRule.getType().equals(FieldMappingRuleType.DIRECT_FIELD)) {
            baseImage = Activator.getDefault().getImage("field_field_mapping.gif");
        } else if (fieldMappingRule.getType().equals(FieldMappingRuleType.CONDITIONAL_VALUE_MAP) || fieldMappingRule.getType().equals(FieldMappingRuleType.DIRECT_VALUE_MAP)) {
            baseImage = Activator.getDefault().getImage("field_value_map.gif");
        }
        if (baseImage != null) {
            // Only the conditional types get the question overlay at offset (10, 8). Example:
            // CONDITIONAL_CONSTANT gives key "fieldMappingImage." plus its ordinal, composed from
            // the constant icon.
            if (fieldMappingRule.getType().equals(FieldMappingRuleType.CONDITIONAL_CONSTANT) || fieldMappingRule.getType().equals(FieldMappingRuleType.CONDITIONAL_FIELD) || fieldMappingRule.getType().equals(FieldMappingRuleType.CONDITIONAL_VALUE_MAP)) {
                String key = "fieldMappingImage." + fieldMappingRule.getType().ordinal();
                image = imageMap.get(key);
                if (image == null) {
                    CcfCompositeImage compositeImage = new CcfCompositeImage(baseImage, Activator.getDefault().getImage("question_ov.gif"), 10, 8);
                    image = compositeImage.createImage();
                    // Only created images are cached; when creation returns null, the base image
                    // is returned instead.
                    if (image != null) {
                        imageMap.put(key, image);
                    }
                }
            }
        }
        if (image == null) {
            image = baseImage;
        }
        return image;
    }

    public Image getImage(Image baseImage, Object element) {
        if (element instanceof FieldMappingSite) {
            // Active mappings get the overlay at (0, 8), cached per mapping kind name; inactive
            // mappings keep their base image unchanged.
            if (((FieldMappingSite) element).isActiveMapping()) {
                FieldMapping fieldMapping = ((FieldMappingSite) element).getFieldMapping();
                String key = fieldMapping.getKind().name();
                Image image = imageMap.get(key);
                if (image == null) {
                    CcfCompositeImage compositeImage = new CcfCompositeImage(baseImage, Activator.getDefault().getImage("active_ovr.gif"), 0, 8);
                    image = compositeImage.createImage();
                    if (image != null) {
                        imageMap.put(key, image);
                    }
                }
                return image;
            }
            return baseImage;
        } else {
            CcfCoreStatus[] ccfCoreStatuses = null;
            try {
                if (element instanceof ILandscapeSite) {
                    // Passing false keeps decoration from calling the server; elements that are
                    // not landscape sites, or sites without fetched statuses, keep their base
                    // image.
                    ccfCoreStatuses = ((ILandscapeSite) element).getCcfCoreStatuses(false);
                }
                if (ccfCoreStatuses != null) {
                    boolean forwardStarted = false;
                    boolean reverseStarted = false;
                    boolean notResponding = false;
                    for (CcfCoreStatus ccfCoreStatus : ccfCoreStatuses) {
                        // NOT_RESPONDING is checked first, so such an entry is never counted as
                        // started in either direction.
                        if (ccfCoreStatus.getCurrentStatus().equals(CoreState.NOT_RESPONDING)) {
                            notResponding = true;
                        } else if (ccfCoreStatus.getDirection().getDirections().equals(Directions.FORWARD)) {
                            if (ccfCoreStatus.getCurrentStatus().equals(CoreState.STARTED)) {
                                forwardStarted = true;
                            }
                        } else if (ccfCoreStatus.getDirection().getDirections().equals(Directions.REVERSE)) {
                            if (ccfCoreStatus.getCurrentStatus().equals(CoreState.STARTED)) {
                                reverseStarted = true;
                            }
                        }
                    }

                    if (notResponding) {
                        // The key joins the two flags; for example, forward started and reverse
                        // not started gives "truefalse".
                        String key = forwardStarted + "" + reverseStarted;
                        Image image = imageMap.get(key);
                        if (image == null) {
                            CcfCompositeImage compositeImage = new CcfCompositeImage(baseImage, Activator.getDefault().getImage("error_ov.gif"), 0, 0);
                            image = compositeImage.createImage();
                            if (image != null) {
                                imageMap.put(key, image);
                            }
                        }
                        return image;
                    } else {
                        return baseImage;
                    }
                }
            } catch (Exception e) {
                // Any exception is reported, and the base image is returned.
                com.galroto.desktop.Activator.handleError(e);
            }
            return baseImage;
        }
    }

    public void disposeImages() {
        // Disposes each cached image not already disposed; the map keeps its entries.
        for (Image image : imageMap.values()) {
            if (!image.isDisposed()) {
                image.dispose();
            }
        }
    }


}
