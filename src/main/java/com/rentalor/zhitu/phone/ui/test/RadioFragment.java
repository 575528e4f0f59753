/*
 * Shows a single-choice question with one radio row per option and records the chosen index in
 * quiz.radioSelected; the next button treats -1 as no choice. While building the rows it derives
 * rightStr from the option marked isAnswer. When withkey is "1" it shows the stored choice in red
 * and the answer in green, and taps are ignored. doSubmit copies radioSelected back into the
 * options' userChooseFlag strings, then notifies the listener and hides both buttons.
 */
package com.rentalor.zhitu.phone.ui.test;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentalor.zhitu.phone.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 单选题
 */

public class RadioFragment extends BaseTestFragment {

    private View mParent;
    private TestActivity mActivity;

    private LayoutInflater inflater;

    LinearLayout optionsLayout;
    ItemClickListener itemClickListener;
    private List<View> icons = new ArrayList<View>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        if (container == null) {
            return null;
        }
        return inflater.inflate(R.layout.fragment_test_radio_multiple, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mParent = getView();
        mActivity = (TestActivity) getActivity();

        optionsLayout = (LinearLayout) mParent.findViewById(R.id.options_layout);
        lastBtn = (Button) mParent.findViewById(R.id.last_question_btn);
        nextBtn = (Button) mParent.findViewById(R.id.submit_btn);

        itemClickListener = new ItemClickListener();

        // A rebuilt view starts a new icon list, so clicks reach the rows on screen.
        icons.clear();
        for (int i = 0; i < quiz.options.size(); i++) {
            View radioItemView = inflater.inflate(R.layout.radio_item, null);
            TextView noTxt = (TextView) radioItemView.findViewById(R.id.radio_item_no);
            char no = (char) (i + 'A');
            noTxt.setText(String.valueOf(no));
            TextView content = (TextView) radioItemView.findViewById(R.id.radio_item_content);

            content.setText(Html.fromHtml(quiz.options.get(i).content));

            // If several options are marked, the last one wins; e.g. option index 2 gives 正确答案: C.
            if (quiz.options.get(i).isAnswer.equals("true")){
                rightStr = "正确答案: "+(char)no;
            }

            View icon = radioItemView.findViewById(R.id.radio_item_icon);

            //如果是有关键字的处理，进到界面就展示结果
            if (withkey.equals("1")){
                // radioSelected takes the index of the flagged option; if none is flagged, it
                // keeps its earlier value.
                if(quiz.options.get(i).userChooseFlag.equals("true")){
                    quiz.radioSelected = i;
                }

                if (quiz.options.get(i).userChooseFlag.equals("true")){
                    content.setTextColor(getResources().getColor(R.color.red));
                    icon.setBackgroundResource(R.drawable.srudy_bt_radiobox_selected);
                }

                // Green is set after red, so a correct choice shows green.
                if (quiz.options.get(i).isAnswer.equals("true")){
                    content.setTextColor(getResources().getColor(R.color.green));
                }

            }else{
                // Only the background is set here; radioSelected and the view's selected state are
                // left as they were.
                if (quiz.options.get(i).userChooseFlag.equals("true")){
                    icon.setBackgroundResource(R.drawable.srudy_bt_radiobox_selected);
                }
            }

            icons.add(icon);

            radioItemView.setTag(Integer.valueOf(i));
            radioItemView.setOnClickListener(itemClickListener);
            optionsLayout.addView(radioItemView);


        }

        if (order == 0){
            lastBtn.setVisibility(View.INVISIBLE);
        }

        if (order ==size-1){
            nextBtn.setText("查看成绩");
        }

        lastBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (onTestOperateListener!=null){
                    onTestOperateListener.onLast();
                }
            }
        });

        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With withkey "1" no choice is required before moving on.
                if (withkey.equals("1")){
                    if (onTestOperateListener!=null){
                        doSubmit();
                    }
                }else{
                    if (quiz.radioSelected==-1){
                        showCanotNextToast(mActivity);
                    }else{
                        if (onTestOperateListener!=null){
                            doSubmit();
                        }
                    }
                }

            }
        });


    }

    @Override
    protected void doSubmit() {
        if (order ==size-1){
            lastBtn.setVisibility(View.GONE);
            nextBtn.setText("查看成绩");
        }else {
            nextBtn.setText("下一题");
        }

        checkAnswer();  //点击下一题后记录用户的选择

        // onSubmit runs after checkAnswer, so the listener sees the updated userChooseFlag values.
        onTestOperateListener.onSubmit();

        nextBtn.setVisibility(View.GONE);
        lastBtn.setVisibility(View.GONE);
    }

    /**
     * 处理用户回答的情况
     */
    private  void checkAnswer(){
        // Only the chosen option's flag is "true"; a choice from an earlier visit is cleared.
        if (quiz.radioSelected==-1){
           return;
        }else{
            // E.g. radioSelected 2 over four options leaves the flags as false, false, true,
            // false.
            for (int i = 0; i < quiz.options.size(); i++) {
                quiz.options.get(i).userChooseFlag = "false";
            }
            quiz.options.get(quiz.radioSelected).userChooseFlag  = "true";
        }
    }


    class ItemClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // The tag holds the row index set while building the rows.
            int clickIndex = (Integer) v.getTag();

            //设置单次点击事件
            if (clickTime == 1 || withkey.equals("1")) return;

            // Every icon is reset on each tap, so only the tapped row shows as selected.
            for (int i = 0; i < icons.size(); i++) {
                View icon = icons.get(i);
                if (i == clickIndex) {
                    icon.setBackgroundResource(R.drawable.srudy_bt_radiobox_selected);
                    icon.setSelected(true);
                } else {
                    icon.setBackgroundResource(R.drawable.srudy_bt_radiobox_normal);
                    icon.setSelected(false);
                }
            }

            // Only the index is stored here; userChooseFlag changes later, when doSubmit runs
            // checkAnswer.
            quiz.radioSelected = clickIndex;
        }
    }

}
