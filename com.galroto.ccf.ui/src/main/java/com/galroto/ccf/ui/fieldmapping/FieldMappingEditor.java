/*
 * Edits the rules and value maps of one field mapping, or of the template its input is linked to,
 * on a single editor page. init copies the loaded rules and value maps into the rules and
 * valueMaps lists, and every later action works on those lists. loadLayouts fills sourceLayout and
 * targetLayout, refreshFields rebuilds the source and target node maps and the rule table from
 * them, and updateLines draws one figure per shown rule between the two trees. The add, edit and
 * delete handlers change the lists, call setDirty and then refreshFields. doSave first checks the
 * version on the master and then sends fresh copies of both lists, so the editor's own lists are
 * never handed over.
 */
package com.galroto.ccf.ui.fieldmapping;

import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.api.model.FieldMapping;
import com.galroto.ccf.api.model.FieldMappingRule;
import com.galroto.ccf.api.model.FieldMappingRuleType;
import com.galroto.ccf.api.model.FieldMappingValueMap;
import com.galroto.ccf.api.model.FieldMappingValueMapEntry;
import com.galroto.ccf.api.model.IFieldMappingTemplate;
import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.FieldMappingSite;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.RepositoryMappingDirectionSite;
import com.galroto.ccf.ui.core.GenericArtifact;
import com.galroto.ccf.ui.dialogs.BrowserErrorDialog;
import com.galroto.ccf.ui.wizards.CustomWizardDialog;
import com.galroto.ccf.ui.wizards.EditFieldMappingWizard;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.MultiPageEditorPart;

/**
 * Editor of a mapping-rules field mapping (or of the template a linked mapping refers to): the
 * source and target fields of the repository layouts with a line per rule between them, the
 * rules with add, edit and delete through {@link MappingRuleWizard}, and the value maps. It edits
 * copies; saving writes them to the master unless the mapping was changed there since it was
 * opened.
 */
public class FieldMappingEditor extends MultiPageEditorPart implements IValueProvider {

    /**
     * Site of the edited mapping: it supplies the field mapping, the parent site used to read
     * repository layouts, and the master client used on save.
     */
    private FieldMappingSite fieldMappingSite;
    /**
     * Set when the input is linked to a template; loading and saving then use the template instead
     * of the site's field mapping, and after each save it is replaced by the template the master
     * returns.
     */
    private IFieldMappingTemplate referencedTemplate;
    /**
     * Working copies of all rules, including the two layout rules whose XML content holds the
     * source and target layouts; those two are hidden from the rule table but saved with the rest.
     */
    private final List<FieldMappingRule> rules = new ArrayList<FieldMappingRule>();
    /**
     * Working copies of the value maps; this list is itself the input of the value map table, so
     * adding or removing here shows after a refresh.
     */
    private final List<FieldMappingValueMap> valueMaps = new ArrayList<FieldMappingValueMap>();
    /**
     * Start empty so the trees and wizards work before loadLayouts succeeds; a failed read keeps
     * the previous layout.
     */
    private GenericArtifact sourceLayout = new GenericArtifact();
    private GenericArtifact targetLayout = new GenericArtifact();
    /**
     * Tree nodes keyed by field or attribute name in insertion order; rule sources and targets are
     * looked up here by name to place the lines.
     */
    private final Map<String, FieldMappingModelObject> sourceNodes = new LinkedHashMap<String, FieldMappingModelObject>();
    private final Map<String, FieldMappingModelObject> targetNodes = new LinkedHashMap<String, FieldMappingModelObject>();
    /**
     * Set by setDirty and cleared only after a successful save.
     */
    private boolean dirty;

    private Button showAttributesButton;
    private TreeViewer sourceViewer;
    private TreeViewer targetViewer;
    private Canvas canvas;
    /**
     * Root figure on the canvas; each MappingFigure is added as its child and removed again on the
     * next redraw.
     */
    private Figure lines;
    /**
     * Figures of the last updateLines call, kept so the next call can remove them before drawing
     * new ones.
     */
    private final List<MappingFigure> figures = new ArrayList<MappingFigure>();
    private TableViewer ruleViewer;
    private TableViewer valueMapViewer;
    private Button editRuleButton;
    private Button deleteRuleButton;
    private Button editValueMapButton;
    private Button deleteValueMapButton;

    /**
     * Takes copies of the rules and value maps of the input's field mapping, or of its
     * referenced template when the input has one.
     */
    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        // Only this editor's own input type carries the site and the template, so any other input
        // makes the editor fail to open.
        if (!(input instanceof FieldMappingEditorInput)) {
            throw new PartInitException(input.getName());
        }
        super.init(site, input);
        FieldMappingEditorInput editorInput = (FieldMappingEditorInput) input;
        fieldMappingSite = editorInput.getFieldMappingSite();
        referencedTemplate = editorInput.getReferencedTemplate();
        List<FieldMappingRule> loadedRules;
        List<FieldMappingValueMap> loadedValueMaps;
        // A linked mapping edits the template's rules and value maps, not the mapping's own.
        if (referencedTemplate != null) {
            loadedRules = referencedTemplate.getRules();
            loadedValueMaps = referencedTemplate.getValueMaps();
        } else {
            loadedRules = fieldMappingSite.getFieldMapping().getRules();
            loadedValueMaps = fieldMappingSite.getFieldMapping().getValueMaps();
        }
        // Null lists count as empty; rules are copied through EditFieldMappingWizard.copyRule and
        // value maps through copy, and all edits act on those copies until a save.
        if (loadedRules != null) {
            for (FieldMappingRule rule : loadedRules) {
                rules.add(EditFieldMappingWizard.copyRule(rule));
            }
        }
        if (loadedValueMaps != null) {
            for (FieldMappingValueMap valueMap : loadedValueMaps) {
                valueMaps.add(copy(valueMap));
            }
        }
        setPartName(input.getName());
    }

    @Override
    protected void createPages() {
        // The page stacks a button bar over a vertical sash: the upper part holds source tree,
        // line canvas and target tree in three columns, the lower part the rule and value map
        // groups side by side.
        Composite page = new Composite(getContainer(), SWT.NONE);
        page.setLayout(new GridLayout());

        Composite bar = new Composite(page, SWT.NONE);
        bar.setLayout(new GridLayout(3, false));
        Button refreshButton = new Button(bar, SWT.PUSH);
        refreshButton.setText(Messages.FieldMappingEditorPage_24);
        refreshButton.setImage(Activator.getDefault().getImage(Activator.IMG_REFRESH));
        showAttributesButton = new Button(bar, SWT.CHECK);
        showAttributesButton.setText(Messages.FieldMappingEditorPage_22);
        new Label(bar, SWT.NONE).setText(Messages.FieldMappingEditorPage_31);

        SashForm sash = new SashForm(page, SWT.VERTICAL);
        sash.setLayoutData(new GridData(GridData.FILL_BOTH));
        Composite fields = new Composite(sash, SWT.NONE);
        fields.setLayout(new GridLayout(3, false));
        new Label(fields, SWT.NONE).setText(Messages.FieldMappingEditorPage_1);
        // Empty middle header so the three headers line up with source tree, canvas and target
        // tree.
        new Label(fields, SWT.NONE);
        new Label(fields, SWT.NONE).setText(Messages.FieldMappingEditorPage_2);
        sourceViewer = createFieldViewer(fields, sourceNodes);
        canvas = new Canvas(fields, SWT.NONE);
        GridData data = new GridData(GridData.FILL_VERTICAL);
        // Fixed width of the gap in which the mapping lines are drawn; each line spans the
        // canvas's full client width.
        data.widthHint = 120;
        canvas.setLayoutData(data);
        lines = new Figure();
        // Draw2d draws the line figures on the SWT canvas, with lines as the root each
        // MappingFigure attaches to.
        new LightweightSystem(canvas).setContents(lines);
        targetViewer = createFieldViewer(fields, targetNodes);

        Composite lower = new Composite(sash, SWT.NONE);
        lower.setLayout(new GridLayout(2, true));
        Group ruleGroup = createGroup(lower, Messages.FieldMappingEditorPage_3);
        ruleViewer = new TableViewer(ruleGroup, SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION);
        ruleViewer.getTable().setLayoutData(new GridData(GridData.FILL_BOTH));
        ruleViewer.getTable().setHeaderVisible(true);
        ruleViewer.getTable().setLinesVisible(true);
        // The index passed here picks the text in addRuleColumn: 0 source, 1 target, 2 kind with
        // condition, 3 description.
        addRuleColumn(Messages.FieldMappingEditorPage_15, 0);
        addRuleColumn(Messages.FieldMappingEditorPage_17, 1);
        addRuleColumn(Messages.FieldMappingEditorPage_20, 2);
        addRuleColumn(Messages.FieldMappingEditorPage_21, 3);
        // The rule table's input is set later by refreshFields, which leaves out the layout rules;
        // the value map table shows valueMaps directly.
        ruleViewer.setContentProvider(ArrayContentProvider.getInstance());
        Composite ruleButtons = createButtonBar(ruleGroup);
        Button addRuleButton = createButton(ruleButtons, Messages.FieldMappingEditorPage_4);
        editRuleButton = createButton(ruleButtons, Messages.FieldMappingEditorPage_5);
        deleteRuleButton = createButton(ruleButtons, Messages.FieldMappingEditorPage_6);

        Group valueMapGroup = createGroup(lower, Messages.FieldMappingEditorPage_8);
        valueMapViewer = new TableViewer(valueMapGroup, SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION);
        valueMapViewer.getTable().setLayoutData(new GridData(GridData.FILL_BOTH));
        valueMapViewer.setContentProvider(ArrayContentProvider.getInstance());
        valueMapViewer.setLabelProvider(new LabelProvider() {
            @Override
            public String getText(Object element) {
                return ((FieldMappingValueMap) element).getName();
            }
        });
        valueMapViewer.setInput(valueMaps);
        Composite valueMapButtons = createButtonBar(valueMapGroup);
        Button addValueMapButton = createButton(valueMapButtons, Messages.FieldMappingEditorPage_9);
        editValueMapButton = createButton(valueMapButtons, Messages.FieldMappingEditorPage_10);
        deleteValueMapButton = createButton(valueMapButtons, Messages.FieldMappingEditorPage_11);
        // The field trees get three fifths of the height, the tables two fifths.
        sash.setWeights(new int[] { 3, 2 });

        // Refresh always rereads the layouts from the repositories and stores the new XML in the
        // layout rules.
        refreshButton.addListener(SWT.Selection, e -> loadLayouts(true));
        showAttributesButton.addListener(SWT.Selection, e -> refreshFields());
        // A null rule makes editRule add a new one; edit and double click pass getSelectedRule,
        // which is null unless exactly one rule is selected.
        addRuleButton.addListener(SWT.Selection, e -> editRule(null));
        editRuleButton.addListener(SWT.Selection, e -> editRule(getSelectedRule()));
        ruleViewer.addDoubleClickListener(e -> editRule(getSelectedRule()));
        deleteRuleButton.addListener(SWT.Selection, e -> deleteRules());
        // Selection changes update the buttons, which also redraws the lines so the selected
        // rule's line is drawn thicker.
        ruleViewer.addSelectionChangedListener(e -> updateButtons());
        addValueMapButton.addListener(SWT.Selection, e -> editValueMap(null));
        editValueMapButton.addListener(SWT.Selection, e -> editValueMap(getSelectedValueMap()));
        valueMapViewer.addDoubleClickListener(e -> editValueMap(getSelectedValueMap()));
        deleteValueMapButton.addListener(SWT.Selection, e -> deleteValueMaps());
        valueMapViewer.addSelectionChangedListener(e -> updateButtons());
        // A resize moves the right end points, which sit at the canvas's client width.
        canvas.addListener(SWT.Resize, e -> updateLines());

        setPageText(addPage(page), Messages.FieldMappingEditorPage_0);
        // On opening, layouts come from the repositories only when a layout rule is missing;
        // otherwise the stored XML is used.
        loadLayouts(getLayoutRule(FieldMappingRuleType.SOURCE_REPOSITORY_LAYOUT) == null
                || getLayoutRule(FieldMappingRuleType.TARGET_REPOSITORY_LAYOUT) == null);
    }

    /**
     * The content provider reads the given node map, which buildNodes refills in place, so the
     * viewer sees each refresh through the same map object.
     */
    private TreeViewer createFieldViewer(Composite parent, final Map<String, FieldMappingModelObject> nodes) {
        TreeViewer viewer = new TreeViewer(parent, SWT.BORDER | SWT.SINGLE);
        viewer.getTree().setLayoutData(new GridData(GridData.FILL_BOTH));
        viewer.setContentProvider(new FieldContentProvider(nodes));
        viewer.setLabelProvider(new LabelProvider() {
            @Override
            public String getText(Object element) {
                FieldMappingModelObject node = (FieldMappingModelObject) element;
                Object entity = node.getModelObjectEntity();
                // A field whose friendly name differs from its name shows both, e.g. friendly name
                // Priority and name prio give "Priority (prio)"; value and attribute nodes show
                // just their name.
                if (entity instanceof GenericArtifact.Field
                        && !((GenericArtifact.Field) entity).getFriendlyName().equals(node.getName())) {
                    return ((GenericArtifact.Field) entity).getFriendlyName() + " (" + node.getName() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
                }
                return node.getName();
            }
        });
        // Expanding, collapsing, resizing and scrolling move the tree items, so the lines are
        // redrawn; asyncExec defers this until the tree has applied the change and its item bounds
        // are current.
        Listener redraw = e -> e.display.asyncExec(this::updateLines);
        Tree tree = viewer.getTree();
        tree.addListener(SWT.Expand, redraw);
        tree.addListener(SWT.Collapse, redraw);
        tree.addListener(SWT.Resize, redraw);
        // A tree created without vertical scrolling has no scroll bar, so the listener is only
        // added when one exists.
        if (tree.getVerticalBar() != null) {
            tree.getVerticalBar().addListener(SWT.Selection, redraw);
        }
        return viewer;
    }

    /**
     * Two columns: the table on the left, the button bar from createButtonBar on the right.
     */
    private static Group createGroup(Composite parent, String text) {
        Group group = new Group(parent, SWT.NONE);
        group.setText(text);
        group.setLayout(new GridLayout(2, false));
        group.setLayoutData(new GridData(GridData.FILL_BOTH));
        return group;
    }

    private static Composite createButtonBar(Composite parent) {
        Composite buttons = new Composite(parent, SWT.NONE);
        buttons.setLayout(new GridLayout());
        // Buttons stay at the top of the group instead of stretching over the table's height.
        buttons.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
        return buttons;
    }

    private static Button createButton(Composite parent, String text) {
        Button button = new Button(parent, SWT.PUSH);
        button.setText(text);
        button.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        return button;
    }

    private void addRuleColumn(String text, final int column) {
        TableViewerColumn viewerColumn = new TableViewerColumn(ruleViewer, SWT.NONE);
        viewerColumn.getColumn().setText(text);
        // The description column, index 3, is wider than the other three.
        viewerColumn.getColumn().setWidth(column == 3 ? 160 : 120);
        viewerColumn.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                FieldMappingRule rule = (FieldMappingRule) element;
                switch (column) {
                case 0:
                    // For rule types whose enum name ends in CONSTANT the source column shows the
                    // XML content; other rules show the source, or the rule's name when the source
                    // is null.
                    return rule.getType().name().endsWith("CONSTANT") ? rule.getXmlContent() //$NON-NLS-1$
                            : rule.getSource() != null ? rule.getSource() : rule.getName();
                case 1:
                    return rule.getTarget();
                case 2:
                    // The kind label is looked up by the kind index of the rule type; a condition
                    // is appended in brackets, so label K with condition c shows "K [c]".
                    String kind = MappingRuleWizard.getKindLabels()[MappingRuleWizard.getRuleKind(rule.getType())];
                    return rule.getCondition() == null ? kind : kind + " [" + rule.getCondition() + "]"; //$NON-NLS-1$ //$NON-NLS-2$
                default:
                    return rule.getDescription();
                }
            }

            @Override
            public Image getImage(Object element) {
                // Only the kind column has an icon, chosen by the same kind index as its label.
                return column == 2 ? Activator.getDefault().getImage(
                        MappingRuleWizard.KIND_IMAGES[MappingRuleWizard.getRuleKind(((FieldMappingRule) element).getType())])
                        : null;
            }
        });
    }

    /**
     * Reads the layouts from the layout rules, or, when asked or when a rule is missing, from
     * the repositories through the participants; what was read is stored in the layout rules.
     */
    private void loadLayouts(final boolean fromRepositories) {
        // BusyIndicator runs both reads on the UI thread under a busy cursor; when a read throws,
        // the layouts already assigned stay and the rest keep their previous values, and the error
        // is reported once.
        BusyIndicator.showWhile(getSite().getShell().getDisplay(), () -> {
            try {
                sourceLayout = readLayout(FieldMappingRuleType.SOURCE_REPOSITORY_LAYOUT, fromRepositories);
                targetLayout = readLayout(FieldMappingRuleType.TARGET_REPOSITORY_LAYOUT, fromRepositories);
            } catch (Exception e) {
                com.galroto.desktop.Activator.handleError(e);
                new BrowserErrorDialog(getSite().getShell(), Messages.FieldMappingEditorPage_29, e).open();
            }
        });
        // Runs after a failure too, so the trees show whichever layouts are held.
        refreshFields();
    }

    private GenericArtifact readLayout(FieldMappingRuleType type, boolean fromRepository) throws Exception {
        FieldMappingRule rule = getLayoutRule(type);
        // Without a request for the repositories, stored XML is used when present.
        if (!fromRepository && rule != null && rule.getXmlContent() != null) {
            return GenericArtifact.fromXml(rule.getXmlContent());
        }
        // readRepositoryLayout needs the parent as a direction site; otherwise the stored XML, or
        // an empty layout, is used even when a refresh was asked for.
        if (!(fieldMappingSite.getParent() instanceof RepositoryMappingDirectionSite)) {
            return rule != null && rule.getXmlContent() != null ? GenericArtifact.fromXml(rule.getXmlContent())
                    : new GenericArtifact();
        }
        // The boolean selects the source side for SOURCE_REPOSITORY_LAYOUT and the target side for
        // any other type.
        GenericArtifact layout = EditFieldMappingWizard.readRepositoryLayout(
                (RepositoryMappingDirectionSite) fieldMappingSite.getParent(),
                type == FieldMappingRuleType.SOURCE_REPOSITORY_LAYOUT);
        String xml = layout.toXml();
        // A missing layout rule is created and added to rules, so it is saved with the mapping
        // while refreshFields keeps it out of the table.
        if (rule == null) {
            rule = new FieldMappingRule();
            rule.setType(type);
            rules.add(rule);
        }
        // Only a changed XML marks the editor dirty, so a refresh that reads the same layout
        // leaves it clean, while a newly created rule always differs from its null content.
        if (!xml.equals(rule.getXmlContent())) {
            rule.setXmlContent(xml);
            setDirty();
        }
        return layout;
    }

    /**
     * First rule of the given type, or null; createPages calls this before any rule is added, and
     * null there means the layouts must be read from the repositories.
     */
    private FieldMappingRule getLayoutRule(FieldMappingRuleType type) {
        for (FieldMappingRule rule : rules) {
            if (type.equals(rule.getType())) {
                return rule;
            }
        }
        return null;
    }

    /** Rebuilds both field trees and the rule table from the layouts and rules. */
    private void refreshFields() {
        // buildNodes refills the maps in place, and setInput makes the viewers ask their content
        // providers again.
        buildNodes(sourceLayout, sourceNodes);
        buildNodes(targetLayout, targetNodes);
        sourceViewer.setInput(sourceNodes);
        targetViewer.setInput(targetNodes);
        // Layout rules only store layouts, so they are left out of the table; since updateLines
        // walks the table input, they get no line either.
        List<FieldMappingRule> shownRules = new ArrayList<FieldMappingRule>();
        for (FieldMappingRule rule : rules) {
            if (!FieldMappingRuleType.SOURCE_REPOSITORY_LAYOUT.equals(rule.getType())
                    && !FieldMappingRuleType.TARGET_REPOSITORY_LAYOUT.equals(rule.getType())) {
                shownRules.add(rule);
            }
        }
        ruleViewer.setInput(shownRules);
        // The value map table's input is the valueMaps list itself, so a refresh is enough after
        // adding or removing.
        valueMapViewer.refresh();
        updateButtons();
        // Deferred until the event loop runs again, after both trees have been rebuilt.
        canvas.getDisplay().asyncExec(this::updateLines);
    }

    /** One node per field, and the top-level attributes below one node when they are shown. */
    private void buildNodes(GenericArtifact layout, Map<String, FieldMappingModelObject> nodes) {
        nodes.clear();
        for (GenericArtifact.Field field : layout.getFields()) {
            nodes.put(field.getName(), new FieldMappingModelObject(field.getName(), FieldMappingModelObject.TYPE_FIELD,
                    null, field));
        }
        // The attributes node is not put into the map; FieldContentProvider reaches it through the
        // parent of its attribute nodes, so it only shows when at least one attribute exists.
        if (showAttributesButton.getSelection() && !layout.getTopLevelAttributes().isEmpty()) {
            FieldMappingModelObject attributes = new FieldMappingModelObject(
                    FieldMappingModelObject.NAME_TOP_LEVEL_ATTRIBUTES,
                    FieldMappingModelObject.TYPE_TOP_LEVEL_ATTRIBUTES, null, null);
            for (String attribute : layout.getTopLevelAttributes().keySet()) {
                // Attributes go in after the fields, so an attribute named like a field replaces
                // that field's entry and rules on that name draw to the attribute.
                nodes.put(attribute, new FieldMappingModelObject(attribute, FieldMappingModelObject.TYPE_FIELD,
                        attributes, attribute));
            }
        }
    }

    /** Draws one line per rule between the tree items of its source and target field. */
    private void updateLines() {
        // Resize and tree listeners can fire before the canvas exists or before refreshFields has
        // set the rule table's input; such calls do nothing.
        if (canvas == null || canvas.isDisposed() || ruleViewer.getInput() == null) {
            return;
        }
        // Every call removes all old figures first, so each call replaces the whole set of lines.
        for (MappingFigure figure : figures) {
            figure.deleteFromParent();
        }
        figures.clear();
        FieldMappingRule selected = getSelectedRule();
        int width = canvas.getClientArea().width;
        for (Object element : (List<?>) ruleViewer.getInput()) {
            final FieldMappingRule rule = (FieldMappingRule) element;
            // A rule whose source or target has no node, or no item to draw to, gets no line.
            Integer left = getLineY(sourceViewer, sourceNodes.get(rule.getSource()));
            Integer right = getLineY(targetViewer, targetNodes.get(rule.getTarget()));
            if (left != null && right != null) {
                MappingFigure figure = new MappingFigure(lines, rule);
                figure.setLeftPoint(0, left);
                figure.setRightPoint(width, right);
                // The selected rule's line is three pixels wide and the others one; rules with a
                // condition are blue, the others black.
                figure.setLineWidth(rule == selected ? 3 : 1);
                figure.setLineColor(rule.getCondition() == null ? ColorConstants.black : ColorConstants.blue);
                // Clicking a line selects its rule in the table, and the selection listener then
                // redraws all lines with that one thick.
                figure.addMouseListener(new MouseListener.Stub() {
                    @Override
                    public void mousePressed(MouseEvent me) {
                        ruleViewer.setSelection(new StructuredSelection(rule), true);
                    }
                });
                figures.add(figure);
            }
        }
    }

    /** The canvas y of a field's tree item, or of its collapsed parent's item. */
    private Integer getLineY(TreeViewer viewer, FieldMappingModelObject node) {
        if (node == null) {
            return null;
        }
        TreeItem item = (TreeItem) viewer.testFindItem(node);
        // For an attribute node whose item is not found or whose parent item is collapsed, the
        // line goes to the attributes node's item instead.
        if (node.getParent() != null && (item == null || !item.getParentItem().getExpanded())) {
            item = (TreeItem) viewer.testFindItem(node.getParent());
        }
        if (item == null) {
            return null;
        }
        Rectangle bounds = item.getBounds();
        // The item's vertical middle is mapped from tree to canvas coordinates, e.g. an item at y
        // 40 with height 18 gives tree y 49, which map shifts by the offset between tree and
        // canvas.
        Point point = canvas.getDisplay().map(viewer.getTree(), canvas, 0, bounds.y + bounds.height / 2);
        return point.y;
    }

    private void updateButtons() {
        // Edit needs exactly one selected rule, delete at least one.
        int rulesSelected = ((IStructuredSelection) ruleViewer.getSelection()).size();
        editRuleButton.setEnabled(rulesSelected == 1);
        deleteRuleButton.setEnabled(rulesSelected > 0);
        IStructuredSelection valueMapSelection = (IStructuredSelection) valueMapViewer.getSelection();
        editValueMapButton.setEnabled(valueMapSelection.size() == 1);
        // Delete is enabled only when maps are selected and no rule, layout rules included, names
        // any of them; e.g. two selected maps with one used by a rule leave it disabled.
        boolean unused = !valueMapSelection.isEmpty();
        for (Object valueMap : valueMapSelection.toList()) {
            unused &= getRuleUsing(((FieldMappingValueMap) valueMap).getName()) == null;
        }
        deleteValueMapButton.setEnabled(unused);
        // Redraws the lines so the thick line follows the rule selection.
        updateLines();
    }

    private FieldMappingRule getSelectedRule() {
        IStructuredSelection selection = (IStructuredSelection) ruleViewer.getSelection();
        // Null for no selection or several rows; editRule reads null as adding a new rule.
        return selection.size() == 1 ? (FieldMappingRule) selection.getFirstElement() : null;
    }

    private FieldMappingValueMap getSelectedValueMap() {
        IStructuredSelection selection = (IStructuredSelection) valueMapViewer.getSelection();
        return selection.size() == 1 ? (FieldMappingValueMap) selection.getFirstElement() : null;
    }

    /**
     * First rule whose value map name equals the given one; a null name matches nothing, so a new
     * value map has no user.
     */
    private FieldMappingRule getRuleUsing(String valueMapName) {
        for (FieldMappingRule rule : rules) {
            if (valueMapName != null && valueMapName.equals(rule.getValueMap())) {
                return rule;
            }
        }
        return null;
    }

    /** Adds a rule (rule null) or edits one in place through the mapping rule wizard. */
    private void editRule(FieldMappingRule rule) {
        // The wizard gets the field names of both layouts with attribute names appended, and the
        // attribute names again as separate lists.
        List<String> sourceAttributes = new ArrayList<String>(sourceLayout.getTopLevelAttributes().keySet());
        List<String> targetAttributes = new ArrayList<String>(targetLayout.getTopLevelAttributes().keySet());
        MappingRuleWizard wizard = new MappingRuleWizard(null, this, fieldMappingSite, rule, rules, valueMaps,
                null, null, getFieldNames(sourceLayout), getFieldNames(targetLayout), sourceAttributes,
                targetAttributes, true, true);
        // Nothing happens to the lists unless the wizard ends with OK; then a new rule from
        // getRule is appended, while an existing one is already in rules.
        if (openWizard(wizard)) {
            if (rule == null) {
                rules.add(wizard.getRule());
            }
            setDirty();
            refreshFields();
            // Selecting the rule after the rebuild also draws its line thick through the selection
            // listener.
            ruleViewer.setSelection(new StructuredSelection(wizard.getRule()), true);
        }
    }

    private void deleteRules() {
        IStructuredSelection selection = (IStructuredSelection) ruleViewer.getSelection();
        if (!selection.isEmpty() && MessageDialog.openConfirm(getSite().getShell(), Messages.FieldMappingEditorPage_6,
                Messages.FieldMappingEditorPage_7)) {
            // The table only shows non-layout rules, so the selection never contains a layout rule
            // and removeAll leaves those in place.
            rules.removeAll(selection.toList());
            setDirty();
            refreshFields();
        }
    }

    /**
     * Adds a value map (valueMap null) or edits one in place; rules follow a renamed map.
     */
    private void editValueMap(FieldMappingValueMap valueMap) {
        String oldName = valueMap == null ? null : valueMap.getName();
        // When a rule uses the map, the values of that first rule's source and target fields are
        // passed to the wizard; a new map has no user and gets null for both.
        FieldMappingRule user = getRuleUsing(oldName);
        ValueMapWizard wizard = new ValueMapWizard(null, fieldMappingSite, valueMap, valueMaps,
                user == null ? null : getInputValues(user.getSource()),
                user == null ? null : getOutputValues(user.getTarget()));
        if (openWizard(wizard)) {
            if (valueMap == null) {
                valueMaps.add(wizard.getValueMap());
            } else {
                // Rules that named the old name now get the wizard's name, so a rename keeps them
                // linked; an unchanged name is just set again.
                for (FieldMappingRule rule : rules) {
                    if (oldName != null && oldName.equals(rule.getValueMap())) {
                        rule.setValueMap(wizard.getValueMap().getName());
                    }
                }
            }
            setDirty();
            refreshFields();
        }
    }

    private void deleteValueMaps() {
        IStructuredSelection selection = (IStructuredSelection) valueMapViewer.getSelection();
        if (!selection.isEmpty() && MessageDialog.openConfirm(getSite().getShell(),
                Messages.FieldMappingEditorPage_11, Messages.FieldMappingEditorPage_12)) {
            // The button is enabled only when no rule uses a selected map, see updateButtons.
            valueMaps.removeAll(selection.toList());
            setDirty();
            refreshFields();
        }
    }

    private boolean openWizard(IWizard wizard) {
        // True only when the dialog closes with Window.OK, which callers require before changing
        // the lists.
        return new CustomWizardDialog(getSite().getShell(), wizard).open() == Window.OK;
    }

    /**
     * Field names first, then top-level attribute names; e.g. fields a and b with attribute c give
     * a, b, c.
     */
    private static String[] getFieldNames(GenericArtifact layout) {
        List<String> names = new ArrayList<String>();
        for (GenericArtifact.Field field : layout.getFields()) {
            names.add(field.getName());
        }
        names.addAll(layout.getTopLevelAttributes().keySet());
        return names.toArray(new String[names.size()]);
    }

    private void setDirty() {
        dirty = true;
        // Every change goes through here so the workbench learns the editor is dirty and offers to
        // save.
        firePropertyChange(PROP_DIRTY);
    }

    /**
     * Writes rules and value maps to the field mapping (or the referenced template) on the
     * master, unless it was changed there since it was read.
     */
    @Override
    public void doSave(IProgressMonitor monitor) {
        try {
            CcfMasterClient client = fieldMappingSite.getCcfMasterClient();
            if (referencedTemplate != null) {
                if (!saveTemplate(client)) {
                    showCollision(monitor);
                    return;
                }
            } else {
                FieldMapping fieldMapping = fieldMappingSite.getFieldMapping();
                // The version read now is compared with the one the site holds; any difference
                // means the mapping was saved elsewhere and nothing is written, while a null
                // result skips the check.
                FieldMapping latest = client.getFieldMapping(fieldMapping.getId(), false);
                if (latest != null && latest.getVersion() != fieldMapping.getVersion()) {
                    showCollision(monitor);
                    return;
                }
                // Copies are sent so the editor's working lists stay separate from the mapping
                // object held by the site.
                fieldMapping.setRules(copyRules());
                fieldMapping.setValueMaps(copyValueMaps());
                // The site keeps what the master returns, so the next save compares against that
                // version.
                fieldMappingSite.setFieldMapping(client.updateFieldMapping(fieldMapping));
            }
            // Dirty is cleared only here; every failing branch leaves it set and cancels the
            // monitor.
            dirty = false;
            firePropertyChange(PROP_DIRTY);
        } catch (Exception e) {
            // A collision reported by the update itself is shown like one found by the version
            // check.
            if (CcfMasterClient.isMidairCollision(e)) {
                showCollision(monitor);
                return;
            }
            com.galroto.desktop.Activator.handleError(e);
            new BrowserErrorDialog(getSite().getShell(), Messages.FieldMappingEditorPage_30, e).open();
            monitor.setCanceled(true);
        }
    }

    /** Saves the referenced template; false when it was changed on the master since it was read. */
    private boolean saveTemplate(CcfMasterClient client) throws Exception {
        // Checked before anything is set on the template, so a detected change leaves the held
        // template untouched.
        if (EditFieldMappingWizard.isChangedOnMaster(client, referencedTemplate)) {
            return false;
        }
        referencedTemplate.setRules(copyRules());
        referencedTemplate.setValueMaps(copyValueMaps());
        // The returned template replaces the held one, and the input is updated so it refers to
        // the saved template too.
        referencedTemplate = EditFieldMappingWizard.updateTemplate(client, referencedTemplate);
        ((FieldMappingEditorInput) getEditorInput()).setReferencedTemplate(referencedTemplate);
        return true;
    }

    private void showCollision(IProgressMonitor monitor) {
        MessageDialog.openError(getSite().getShell(), Messages.FieldMappingEditorPage_30,
                Activator.FIELD_MAPPING_EDITOR_COLLISION_ERROR);
        // A cancelled monitor tells the workbench the save did not happen, so the editor stays
        // dirty.
        monitor.setCanceled(true);
    }

    private List<FieldMappingRule> copyRules() {
        List<FieldMappingRule> copies = new ArrayList<FieldMappingRule>();
        for (FieldMappingRule rule : rules) {
            // Copied through the wizard's copyRule, as on opening.
            copies.add(EditFieldMappingWizard.copyRule(rule));
        }
        return copies;
    }

    private List<FieldMappingValueMap> copyValueMaps() {
        List<FieldMappingValueMap> copies = new ArrayList<FieldMappingValueMap>();
        for (FieldMappingValueMap valueMap : valueMaps) {
            copies.add(copy(valueMap));
        }
        return copies;
    }

    private static FieldMappingValueMap copy(FieldMappingValueMap valueMap) {
        // Id, version, name and default are carried over, and each entry becomes a new entry
        // object in a new list, so changing the copy's entries leaves the original's list
        // unchanged.
        FieldMappingValueMap copy = new FieldMappingValueMap();
        copy.setId(valueMap.getId());
        copy.setVersion(valueMap.getVersion());
        copy.setName(valueMap.getName());
        copy.setHasDefault(valueMap.hasDefault());
        copy.setDefaultValue(valueMap.getDefaultValue());
        List<FieldMappingValueMapEntry> entries = new ArrayList<FieldMappingValueMapEntry>();
        for (FieldMappingValueMapEntry entry : valueMap.getEntries()) {
            FieldMappingValueMapEntry entryCopy = new FieldMappingValueMapEntry();
            entryCopy.setSource(entry.getSource());
            entryCopy.setTarget(entry.getTarget());
            entries.add(entryCopy);
        }
        copy.setEntries(entries);
        return copy;
    }

    /**
     * @return whether rules, value maps or layouts changed since opening or saving
     */
    @Override
    public boolean isDirty() {
        return dirty;
    }

    /** Not supported. */
    @Override
    public void doSaveAs() {
    }

    /**
     * @return false: a field mapping is only saved in place
     */
    @Override
    public boolean isSaveAsAllowed() {
        return false;
    }

    /**
     * @return the selectable values of a source field, null when it has none
     */
    public String[] getInputValues(String attribute) {
        // Reads the current sourceLayout, so results change after a refresh reads new layouts.
        return getValues(sourceLayout, attribute);
    }

    /**
     * @return the selectable values of a target field, null when it has none
     */
    public String[] getOutputValues(String attribute) {
        return getValues(targetLayout, attribute);
    }

    private static String[] getValues(GenericArtifact layout, String fieldName) {
        // A null name, an unknown field or a field without values gives null, not an empty array.
        GenericArtifact.Field field = fieldName == null ? null : layout.getField(fieldName);
        if (field == null || field.getValues().isEmpty()) {
            return null;
        }
        return field.getValues().toArray(new String[field.getValues().size()]);
    }

    /** Tree content: the field nodes without parent, below them their values or attributes. */
    private static class FieldContentProvider implements ITreeContentProvider {
        /**
         * The same map object as the editor's sourceNodes or targetNodes, refilled by buildNodes;
         * the viewer's input itself is never read.
         */
        private final Map<String, FieldMappingModelObject> nodes;

        FieldContentProvider(Map<String, FieldMappingModelObject> nodes) {
            this.nodes = nodes;
        }

        public Object[] getElements(Object input) {
            List<FieldMappingModelObject> roots = new ArrayList<FieldMappingModelObject>();
            for (FieldMappingModelObject node : nodes.values()) {
                // Attribute nodes stand in for their shared parent, which is added once; e.g.
                // fields a and b with attributes x and y give roots a, b and the attributes node.
                FieldMappingModelObject root = node.getParent() == null ? node : node.getParent();
                if (!roots.contains(root)) {
                    roots.add(root);
                }
            }
            return roots.toArray();
        }

        public Object[] getChildren(Object element) {
            FieldMappingModelObject parent = (FieldMappingModelObject) element;
            List<FieldMappingModelObject> children = new ArrayList<FieldMappingModelObject>();
            // The attributes node's children are the map's nodes whose parent is that very object;
            // a field's children are value nodes created anew on each call, one per value.
            if (parent.getType() == FieldMappingModelObject.TYPE_TOP_LEVEL_ATTRIBUTES) {
                for (FieldMappingModelObject node : nodes.values()) {
                    if (node.getParent() == parent) {
                        children.add(node);
                    }
                }
            } else if (parent.getModelObjectEntity() instanceof GenericArtifact.Field) {
                for (String value : ((GenericArtifact.Field) parent.getModelObjectEntity()).getValues()) {
                    children.add(new FieldMappingModelObject(value, FieldMappingModelObject.TYPE_VALUE, parent, value));
                }
            }
            return children.toArray();
        }

        public Object getParent(Object element) {
            return ((FieldMappingModelObject) element).getParent();
        }

        public boolean hasChildren(Object element) {
            // Works by building the children, so for a field this creates its value nodes.
            return getChildren(element).length > 0;
        }

        /**
         * Nothing to release: the provider holds only the map reference.
         */
        public void dispose() {
        }

        /**
         * The node map is read on every call, so a new input needs no handling.
         */
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        }
    }
}
