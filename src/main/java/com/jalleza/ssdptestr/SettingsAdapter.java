/*
 * Feeds an expandable list from fixed-capacity arrays of settings groups and children, building
 * each row's views once and caching them on the group or child so later calls reuse them. Setup
 * code first calls the dimension setters and assigns dataDelegate, then calls addGroup followed by
 * the add*Child and addSwitch*Sibling calls, which all act on the most recently added group. Text
 * rows show a value fetched through dataDelegate; tapping one stores its value id on the delegate
 * and starts the row's editor activity. Switch rows write their state back through the delegate,
 * set the enabled flag of linked rows and keep radio siblings mutually exclusive, with handleClick
 * the shared route from both kinds of listener back to the model.
 */
package com.jalleza.ssdptestr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

class SettingsAdapter extends BaseExpandableListAdapter {
    /**
     * Static, so it is shared by every adapter instance; handleClick sets it to the index of the
     * group whose row was last tapped or toggled, and it stays -1 until then.
     */
    static int lastExpandedGroup = -1;
    /**
     * Only the first numGroups slots are filled; maxNumGroups is the array length fixed at
     * construction.
     */
    private SettingsGroup[] groups = null;
    private int numGroups = 0;
    private int maxNumGroups = 0;
    /**
     * May be null; every use checks for that, so without a delegate text values stay blank,
     * switches start off and nothing is stored.
     */
    SettingsDataDelegate dataDelegate = null;
    /**
     * All dimensions are pixels, applied with COMPLEX_UNIT_PX, and are read only when a view is
     * first built, so later setter calls do not change views already cached.
     */
    private float groupTextSize = 0f;
    private int groupXMargin = 0;
    private int groupYMargin = 0;
    private float childTextSize = 0f;
    private int childXMargin = 0;
    private int childYMargin = 0;
    private float caretTextSize = 0f;
    private int caretXMargin = 0;
    private int switchLabelYMargin = 0;
    private int switchXMargin = 0;
    private int switchYMargin = 0;
    /**
     * Holds the switch that the posted runnable in handleClick checks back on.
     */
    private Switch curSwitch = null;
    /**
     * True while handleClick turns radio siblings off, so the listener callbacks those
     * setChecked(false) calls trigger are not treated as a user turning a radio switch off.
     */
    private boolean radioButtonHandling = false;
    private Activity activity = null;

    /**
     * With maxGroups of zero or less, groups stays null and capacity is 0, so the first addGroup
     * throws.
     */
    SettingsAdapter(Activity context, int maxGroups) {
        activity = context;
        if (maxGroups > 0) {
            groups = new SettingsGroup[maxGroups];
            maxNumGroups = maxGroups;
        }
    }

    @Override
    public int getGroupCount() {
        return numGroups;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        int numChildren = 0;
        // Positions at or past numGroups report no children.
        if (groupPosition < numGroups) {
            numChildren = groups[groupPosition].numChildren;
        }
        return numChildren;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    /**
     * Only text children have a value, read as a string from the delegate by valueId; switch
     * children, out-of-range positions and a null delegate all give null, which the view code
     * treats as leaving the value label empty.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        String strValue = null;
        if (groupPosition < numGroups) {
            SettingsGroup group = groups[groupPosition];
            if (childPosition < group.numChildren) {
                SettingsChild child = group.children[childPosition];
                if (child instanceof SettingsTextChild
                        && dataDelegate != null) {
                    strValue = dataDelegate.getStringValue(child.valueId);
                }
            }
        }
        return strValue;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    /**
     * Every group and child id is 0, so ids cannot tell rows apart, and this reports that they are
     * not stable.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * convertView is ignored; the header is built once per group and its TextView is stored on the
     * group, so later calls return that label's parent LinearLayout and each group keeps the same
     * view object.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        View retView = null;
        if (groupPosition < numGroups) {
            SettingsGroup group = groups[groupPosition];
            if (group.nameView == null) {
                LinearLayout linLayout = new LinearLayout(activity);
                linLayout.setOrientation(LinearLayout.HORIZONTAL);
                linLayout.setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                group.nameView = new TextView(activity);
                group.nameView.setTypeface(null, Typeface.BOLD);
                group.nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, groupTextSize);
                group.nameView.setText(group.name);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // Left and vertical margins only; nothing on the right.
                lp.setMargins(groupXMargin, groupYMargin, 0, groupYMargin);
                linLayout.addView(group.nameView, lp);
                retView = linLayout;
            } else {
                retView = (View) group.nameView.getParent();
            }
        }
        return retView;
    }

    /**
     * Builds a new ">" marker on each call, wrapped in a RelativeLayout that places it at the end
     * and top of its space; getTextView calls it only while first building a row, so a row gets at
     * most one.
     */
    private View getCaretView(boolean isLTR) {
        RelativeLayout caretLayout = new RelativeLayout(activity);   // layout manager for the caret
        caretLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        caretLayout.setHorizontalGravity(Gravity.END);
        caretLayout.setVerticalGravity(Gravity.TOP);
        TextView caretText = new TextView(activity);   // caret label
        caretText.setTextSize(TypedValue.COMPLEX_UNIT_PX, caretTextSize);
        caretText.setText(">");

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, caretXMargin, 0);     // caret offset from RHS of parent
        caretLayout.addView(caretText, lp);
        return caretLayout;
    }

    /**
     * Builds row (horizontal) → column (vertical, weight 1) holding the name and value labels,
     * then an optional caret. The build is cached through child.nameView; the reuse path reaches
     * the row through nameView's grandparent and only refreshes the value text, so a value changed
     * in the editor shows when the row is drawn again.
     */
    private View getTextView(int groupPosition, int childPosition, SettingsTextChild child) {
        View childLayout;
        if (child.nameView == null) {
            // The caret is added only when this reports a left-to-right layout.
            boolean isLTR = AndroidUtils.getInstance().UIisLTR();
            childLayout = new LinearLayout(activity);    // LHS is vertical; RHS is caret
            LinearLayout rowLayout = (LinearLayout) childLayout;  // for convenience
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            rowLayout.setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            // Create a linear layout for holding the two text views
            LinearLayout linLayout = new LinearLayout(activity);
            linLayout.setOrientation(LinearLayout.VERTICAL);
            // Weight 1 gives the column the row's spare width, pushing the caret to the far edge.
            linLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1));        // weight = 1
            rowLayout.addView(linLayout);

            // Create the name label (bold when enabled)
            child.nameView = new TextView(activity);
            // Reapplies the current enabled flag now that nameView exists, so the bold or normal
            // typeface matches it; addEnableSibling may have set the flag before any view was
            // built.
            child.setEnabled(child.enabled);
            child.nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, childTextSize);
            child.nameView.setText(child.name);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(childXMargin, childYMargin, 0, childYMargin);
            linLayout.addView(child.nameView, lp);
            TextView childValueText = new TextView(activity);
            childValueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, childTextSize);
            // The same LayoutParams object is reused, so the value label gets the same margins as
            // the name.
            linLayout.addView(childValueText, lp);
            child.valueView = childValueText;
            Object childValue = getChild(groupPosition, childPosition);
            if (childValue != null) {
                childValueText.setText(childValue.toString());
            }

            if (child.editable) {
                if (isLTR) {
                    rowLayout.addView(getCaretView(isLTR));
                }
                // Only editable children get a listener; v is rowLayout, which is what handleClick
                // matches.
                rowLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleClick(v);
                    }
                });
            }
        } else {    // layout already built - just update the value text
            // nameView's parent is the column and its parent is the row, the same object returned
            // on the first build.
            childLayout = (View) child.nameView.getParent().getParent();
            Object childValue = getChild(groupPosition, childPosition);
            if (childValue != null) {
                ((TextView) child.valueView).setText(childValue.toString());
            }
        }
        return childLayout;
    }

    /**
     * Builds a row holding the name label and a full-width RelativeLayout with the Switch at its
     * end; landscape places the switch beside the label, otherwise below it. The orientation is
     * fixed at first build, and later calls return the cached row whatever landscape is.
     */
    private View getSwitchView(int groupPosition, int childPosition, SettingsSwitchChild child,
                               boolean landscape) {
        View childLayout;
        if (child.nameView == null) {
            childLayout = new LinearLayout(activity);
            LinearLayout rowLayout = (LinearLayout) childLayout;  // for convenience
            rowLayout.setOrientation(landscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
            rowLayout.setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            // Create the name label (bold when enabled)
            child.nameView = new TextView(activity);
            child.setEnabled(child.enabled);
            child.nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, childTextSize);
            child.nameView.setText(child.name);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Switch labels use switchLabelYMargin rather than childYMargin.
            lp.setMargins(childXMargin, switchLabelYMargin, 0, switchLabelYMargin);
            rowLayout.addView(child.nameView, lp);

            RelativeLayout swLayout = new RelativeLayout(activity);
            swLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,    // full width
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            swLayout.setHorizontalGravity(Gravity.END);
            rowLayout.addView(swLayout);
            Switch onOff = new Switch(activity);
            RelativeLayout.LayoutParams swlp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Landscape puts the vertical gap above the switch, portrait puts it below.
            if (landscape) {
                swlp.setMargins(0, switchYMargin, switchXMargin, 0);
            } else {
                swlp.setMargins(0, 0, switchXMargin, switchYMargin);
            }
            swLayout.addView(onOff, swlp);
            child.valueView = onOff;
            // The state is set before the listener is attached, so loading the initial value does
            // not call handleClick.
            onOff.setChecked(child.state);
            onOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    handleClick(buttonView);
                }
            });
        } else {    // layout already built - reuse it
            // valueView's parent is swLayout and its parent is the row.
            childLayout = (View) child.valueView.getParent().getParent();
        }
        return childLayout;
    }

    /**
     * Dispatches on the child's type; any other type or an out-of-range position gives null.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View childLayout = null;
        if (groupPosition < numGroups) {
            SettingsGroup group = groups[groupPosition];
            if (childPosition < group.numChildren) {
                SettingsChild child = group.children[childPosition];
                if (child instanceof SettingsTextChild) {       // standard text - data item/ launch editor
                    childLayout = getTextView(groupPosition, childPosition, (SettingsTextChild) child);
                } else if (child instanceof SettingsSwitchChild) {      // switch (on/off)
                    int width = AndroidUtils.getInstance().getScreenWidthInPixels();
                    // Example: a width of 1080 gives the horizontal layout and 720 gives the
                    // vertical one; a reported width of 0 also picks horizontal.
                    childLayout = getSwitchView(groupPosition, childPosition, (SettingsSwitchChild) child, width == 0 || width > 720);
                }
            }
        }
        return childLayout;
    }

    /**
     * Searches every group and child in order for the row owning childView and stops at the first
     * match; an unmatched view does nothing. Text rows arrive as the row layout from their click
     * listener and are matched through valueView's grandparent, while switches arrive as the
     * Switch itself and are matched against valueView.
     */
    private void handleClick(View childView) {
        boolean found = false;
        for (int i = 0; i < numGroups && !found; i++) {
            for (int j = 0; j < groups[i].numChildren && !found; j++) {
                if (groups[i].children[j] instanceof SettingsTextChild) {
                    SettingsTextChild tc = (SettingsTextChild) groups[i].children[j];
                    // A null valueView means the row was never built, so it cannot be the clicked
                    // view.
                    if (tc.valueView != null &&
                            childView.equals(tc.valueView.getParent().getParent())) {
                        lastExpandedGroup = i;
                        // The editor starts only for an editable, enabled row with both a delegate
                        // and an editor class; otherwise the tap just records lastExpandedGroup.
                        // setValueId runs first so the delegate holds the id while the editor
                        // runs.
                        if (tc.editable && tc.enabled && dataDelegate != null &&
                                tc.editorActivity != null) {
                            dataDelegate.setValueId(tc.valueId);
                            Intent intent = new Intent(activity, tc.editorActivity);
                            activity.startActivity(intent);
                        }
                        found = true;
                    }
                } else if (groups[i].children[j] instanceof SettingsSwitchChild) {
                    SettingsSwitchChild sc = (SettingsSwitchChild) groups[i].children[j];
                    if (childView.equals(sc.valueView)) {
                        Switch sw = (Switch)childView;
                        // The model mirrors the switch before anything else is decided.
                        sc.state = sw.isChecked();
                        lastExpandedGroup = i;
                        boolean handled = false;
                        // Radio handling needs at least one radio sibling and a delegate;
                        // otherwise the switch acts independently below.
                        if (sc.numRadioSiblings > 0 && dataDelegate != null) {
                            // Turning on forces each sibling off in the model, its Switch and the
                            // delegate, and disables that sibling's linked rows. Unchecking a
                            // sibling's Switch fires its listener and re-enters handleClick; if
                            // that sibling lists radio siblings of its own, the flag makes the
                            // nested call skip the re-check below. handled stays false, so this
                            // switch's own linked rows and true value are then stored.
                            if (sc.state) {
                                radioButtonHandling = true;
                                for (int m = 0; m < sc.numRadioSiblings; m++) {
                                    SettingsSwitchChild scOther =
                                            (SettingsSwitchChild) sc.radioSiblings[m];
                                    Switch swOther = (Switch)scOther.valueView;
                                    scOther.state = false;
                                    if (swOther != null) {
                                        swOther.setChecked(scOther.state);
                                    }
                                    dataDelegate.setBooleanValue(scOther.valueId, false);
                                    for (int n = 0; n < scOther.numEnableSiblings; n++) {
                                        scOther.enableSiblings[n].setEnabled(scOther.state);
                                    }
                                }
                                radioButtonHandling = false;
                            } else {
                                // a radio switch cannot be turned off directly - switch it back on
                                if (!radioButtonHandling) {
                                    // The post runs after the current callback and re-checks the
                                    // switch; that re-check re-enters handleClick with state true
                                    // and takes the turning-on path. handled is set, so neither
                                    // linked rows nor the delegate see the brief off state.
                                    curSwitch = sw;
                                    curSwitch.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            curSwitch.setChecked(true);
                                        }
                                    });
                                }
                                handled = true;
                            }
                            // Redraws rows whose switch state or name typeface changed.
                            this.notifyDataSetChanged();
                        }
                        if (!handled) {
                            // Linked rows take the switch's state as their enabled flag, which
                            // sets their name typeface and, for text rows, whether they are
                            // selectable and open their editor.
                            for (int m = 0; m < sc.numEnableSiblings; m++) {
                                sc.enableSiblings[m].setEnabled(sc.state);
                            }
                            if (dataDelegate != null) {
                                dataDelegate.setBooleanValue(sc.valueId, sc.state);
                            }
                        }
                        found = true;
                    }
                }
            }
        }
    }

    /**
     * Only enabled text rows are selectable; switch rows never are and take input through their
     * own listener instead.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        boolean selectable = false;
        if (groupPosition < numGroups) {
            SettingsGroup group = groups[groupPosition];
            if (childPosition < group.numChildren) {
                SettingsChild child = group.children[childPosition];
                if (child instanceof SettingsTextChild) {
                    selectable = child.enabled;
                }
            }
        }
        return selectable;
    }

    /**
     * Example: with maxGroups 5 the sixth call throws.
     */
    void addGroup(String name, int maxChildren) {
        if (numGroups >= maxNumGroups) {
            throw new IndexOutOfBoundsException("groups array not large enough.");
        }
        groups[numGroups++] = new SettingsGroup(name, maxChildren);
    }

    /**
     * Appends to the last group and returns the row's index within that group, for later sibling
     * wiring; with no group it adds nothing and returns 0, and a full group throws from
     * SettingsGroup.addChild.
     */
    int addTextChild(String name, int valueId, boolean editable, Class<?> cls) {
        int childIndex = 0;
        if (numGroups > 0) {
            groups[numGroups - 1].addChild(new SettingsTextChild(name, valueId, editable, cls));
            childIndex = groups[numGroups - 1].numChildren - 1;
        }
        return childIndex;
    }

    int addSwitchChild(String name, int valueId, int maxEnableSiblings, int maxRadioSiblings) {
        int childIndex = 0;
        if (numGroups > 0) {
            // The starting state is read from the delegate here, so dataDelegate must be assigned
            // before switches are added or they all start off.
            boolean state = dataDelegate != null && dataDelegate.getBooleanValue(valueId);
            groups[numGroups-1].addChild(new SettingsSwitchChild(
                    name, valueId, state, maxEnableSiblings, maxRadioSiblings));
            childIndex = groups[numGroups-1].numChildren - 1;
        }
        return childIndex;
    }

    /**
     * Both indices refer to rows of the last group; an out-of-range index or a non-switch at
     * switchIndex does nothing. The linked row's enabled flag takes the switch's current state at
     * once.
     */
    void addSwitchEnableSibling(int switchIndex, int enableIndex) {
        if (numGroups > 0 && groups[numGroups - 1].numChildren > switchIndex) {
            SettingsChild sc = groups[numGroups - 1].children[switchIndex];
            if (sc instanceof SettingsSwitchChild && groups[numGroups - 1].numChildren > enableIndex) {
                ((SettingsSwitchChild) sc).addEnableSibling(groups[numGroups - 1].children[enableIndex]);
            }
        }
    }

    /**
     * The link is one-way: the switch lists only the rows it turns off, so mutual exclusion needs
     * a call for each switch in the set.
     */
    void addSwitchRadioSibling(int switchIndex, int radioIndex) {
        if (numGroups > 0 && groups[numGroups - 1].numChildren > switchIndex) {
            SettingsChild sc = groups[numGroups - 1].children[switchIndex];
            if (sc instanceof SettingsSwitchChild && groups[numGroups - 1].numChildren > radioIndex) {
                ((SettingsSwitchChild) sc).addRadioSibling(groups[numGroups - 1].children[radioIndex]);
            }
        }
    }

    /**
     * These only take effect for views built afterwards, so call them before the list is shown.
     */
    void setGroupTextDims(float size, int xMargin, int yMargin) {
        groupTextSize = size;
        groupXMargin = xMargin;
        groupYMargin = yMargin;
    }

    void setChildTextDims(float size, int xMargin, int yMargin) {
        childTextSize = size;
        childXMargin = xMargin;
        childYMargin = yMargin;
    }

    void setCaretTextDims(float size, int xMargin) {
        caretTextSize = size;
        caretXMargin = xMargin;
    }

    void setSwitchDims(int switchLabelMargin, int xMargin, int yMargin) {
        switchLabelYMargin = switchLabelMargin;
        switchXMargin = xMargin;
        switchYMargin = yMargin;
    }
}
