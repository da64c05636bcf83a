package com.jalleza.ssdptestr;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Value editor for the setting whose id ValueListAdapter.dataDelegate gives: a field with the
 * current value and the list of stored values to choose from. A valid value is stored and the
 * screen closes; an invalid one is refused with a message.
 */
public class ValueScreen extends Screen {

    private static final int EDIT_ITEM_ID = 1;

    // Set by TestScreen from its resources.
    static float valueTextSize = 0f;
    static int valueXMargin = 0;
    static int valueYMargin = 0;
    static int listHeight = 0;
    private static String editText = null;
    private static String exitText = null;
    private static String invalidValueText = null;
    private static Drawable editIcon = null;
    private static Drawable doneIcon = null;
    static Drawable deleteIcon = null;

    private ValueTypeCache.ValueType valueType = null;
    private ValueListAdapter listAdapter = null;

    static void setDims(float valueTextSize, int valueXMargin, int valueYMargin, int listHeight) {
        ValueScreen.valueTextSize = valueTextSize;
        ValueScreen.valueXMargin = valueXMargin;
        ValueScreen.valueYMargin = valueYMargin;
        ValueScreen.listHeight = listHeight;
    }

    static void setText(String edit, String exit, String invalidValue) {
        editText = edit;
        exitText = exit;
        invalidValueText = invalidValue;
    }

    static void setIcons(Drawable edit, Drawable done, Drawable delete) {
        editIcon = edit;
        doneIcon = done;
        deleteIcon = delete;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ValueDataDelegate dataDelegate = ValueListAdapter.dataDelegate;
        valueType = dataDelegate.getValueTypeCache().getValueType(dataDelegate.getValueId());
        setTitle(valueType.prompt);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(valueXMargin, valueYMargin, valueXMargin, valueYMargin);

        EditText valueEdit = new EditText(this);
        valueEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueTextSize);
        valueEdit.setSingleLine(true);
        valueEdit.setInputType(valueType.integer ? InputType.TYPE_CLASS_NUMBER : valueType.uri ?
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI : InputType.TYPE_CLASS_TEXT);
        valueEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        valueEdit.setText(dataDelegate.getStringValue(dataDelegate.getValueId()));
        valueEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the keyboard comes without an event; Enter comes down and up.
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN)
                    takeValue(v.getText().toString());
                return true;
            }
        });
        layout.addView(valueEdit, lp);

        TextView chooseView = new TextView(this);
        chooseView.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueTextSize);
        chooseView.setText(valueType.chooseText);
        layout.addView(chooseView, lp);

        ListView valueList = new ListView(this);
        listAdapter = new ValueListAdapter(this);
        valueList.setAdapter(listAdapter);
        valueList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!listAdapter.deleteMode) takeValue((String) listAdapter.getItem(position));
            }
        });
        layout.addView(valueList, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, listHeight));

        setContentView(layout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item = menu.add(Menu.NONE, EDIT_ITEM_ID, Menu.NONE, editText);
        item.setIcon(editIcon);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The edit item switches the list in and out of delete mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == EDIT_ITEM_ID) {
            listAdapter.deleteMode = !listAdapter.deleteMode;
            item.setTitle(listAdapter.deleteMode ? exitText : editText);
            item.setIcon(listAdapter.deleteMode ? doneIcon : editIcon);
            listAdapter.notifyDataSetChanged();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores a valid value and closes the screen; an invalid one is refused with a message.
     */
    private void takeValue(String value) {
        if (valueType.isValid(value)) {
            ValueListAdapter.dataDelegate.setStringValue(ValueListAdapter.dataDelegate.getValueId(), value);
            AndroidUtils.getInstance().hideKeyboard();
            finish();
        } else {
            AndroidUtils.getInstance().displayAlertMsg(invalidValueText, true);
        }
    }
}
