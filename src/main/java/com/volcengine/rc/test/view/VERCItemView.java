/*
 * Renders one ItemBean as a fixed-height row with a title, an optional help icon and exactly one
 * of three value widgets chosen by setData: a scrollable text for read-only entries, an edit field
 * for typed values, or a spinner with an arrow for list choices. The row keeps a reference to the
 * bean and writes every edit or selection straight back into bean.value, so callers read results
 * from the bean rather than from the view. setData relies on init having inflated the layout and
 * cached the child views during construction.
 */
package com.volcengine.rc.test.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.volcengine.rc.test.R;
import com.volcengine.rc.test.data.ItemBean;
import com.volcengine.rc.test.data.Utils;

public class VERCItemView extends LinearLayout {

    /**
     * Bean last passed to setData; initSpinner reads its choice list, so setData assigns it before
     * building the spinner.
     */
    private ItemBean dataBean;
    private TextView title;
    private View help;
    private TextView valueText;
    private EditText valueEdit;
    private CustomSpinner valueSelect;
    private View arrowLeft;

    public VERCItemView(Context context) {
        this(context, null);
    }

    public VERCItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VERCItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Inflates item_layout into this row with attachToRoot true and caches the children; the row
     * height is 42dp converted to pixels for the current screen density.
     */
    private void init(Context context) {
        LayoutInflater.from(context)
                .inflate(R.layout.item_layout, this, true);
        setGravity(Gravity.CENTER_VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, Utils.dp2px(context, 42)));

        title = findViewById(R.id.title);
        help = findViewById(R.id.help);
        valueText = findViewById(R.id.value_text);
        // Lets long read-only values scroll inside the text view instead of being cut off.
        valueText.setMovementMethod(ScrollingMovementMethod.getInstance());
        valueEdit = findViewById(R.id.value_input);
        valueSelect = findViewById(R.id.value_select);
        arrowLeft = findViewById(R.id.arrow_left);
    }

    public void setData(ItemBean bean) {
        this.dataBean = bean;
        title.setText(bean.name);
        // The help icon is hidden when tips is null or empty; otherwise tapping it shows the tips
        // as a short toast.
        if (TextUtils.isEmpty(bean.tips)) {
            help.setVisibility(View.GONE);
        } else {
            help.setVisibility(View.VISIBLE);
            help.setOnClickListener(v -> Toast
                    .makeText(getContext(), bean.tips, Toast.LENGTH_SHORT).show());
        }
        // The branches are checked in order: needInput false wins even when a choice list exists,
        // and a null list means free typing.
        if (!bean.needInput) {
            valueText.setVisibility(View.VISIBLE);
            valueText.setText(bean.value);
            valueEdit.setVisibility(View.GONE);
            valueSelect.setVisibility(View.GONE);
            arrowLeft.setVisibility(View.GONE);
        } else if (bean.valueChooseList == null) {
            valueText.setVisibility(View.GONE);
            valueEdit.setVisibility(View.VISIBLE);
            valueSelect.setVisibility(View.GONE);
            arrowLeft.setVisibility(View.GONE);
            // STRING keeps whatever input type the edit field already has; NUMBER allows digits
            // only and FLOAT also allows a decimal point.
            if (bean.valueType == ItemBean.DataType.NUMBER) {
                valueEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else if (bean.valueType == ItemBean.DataType.FLOAT) {
                valueEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            }
            // The text is set before the watcher is attached, so filling in the initial value
            // neither runs the check nor rewrites bean.value.
            valueEdit.setText(bean.value);
            valueEdit.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }


                @Override
                public void afterTextChanged(Editable s) {
                    // Validation runs only when both a checker and a non-empty error message
                    // exist; a failed check shows the message but the text is still stored, so
                    // invalid input still reaches bean.value.
                    if (bean.check != null && !TextUtils.isEmpty(bean.errorTips)) {
                        if (!bean.check.check(s.toString())) {
                            Toast.makeText(VERCItemView.this.getContext(), bean.errorTips,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                    bean.value = s.toString();
                }
            });
        } else {
            valueText.setVisibility(View.GONE);
            valueEdit.setVisibility(View.GONE);
            valueSelect.setVisibility(View.VISIBLE);
            arrowLeft.setVisibility(View.VISIBLE);
            // The adapter has to be in place before setSelection, otherwise the position has no
            // items to refer to.
            initSpinner();
            int selection = bean.getSelection();
            // When value is not among the choices, getSelection returns -1 and the spinner keeps
            // its default position.
            if (selection != -1) {
                valueSelect.setSelection(selection);
            }
            valueSelect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Turns the chosen position back into its string from the same list the
                    // adapter shows, so positions line up.
                    bean.value = bean.getSelectValue(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            // Tapping the arrow opens the spinner's dropdown as if the spinner itself were tapped.
            arrowLeft.setOnClickListener(v -> valueSelect.performClick());
        }
    }

    private void initSpinner() {
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getContext(),
                R.layout.spinner_item_text_layout, dataBean.valueChooseList);
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_layout);
        valueSelect.setAdapter(spinnerAdapter);
        // Shifts the dropdown 30dp down, converted to pixels, so it opens below the row.
        valueSelect.setDropDownVerticalOffset(Utils.dp2px(getContext(), 30));
    }

}
