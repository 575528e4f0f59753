/*
 * Presents a sort-order question: the quiz options appear in a drag-sortable list and the user
 * reorders them by their drag handles. The adapter wraps quiz.options itself, so each drop
 * rearranges the quiz's own list, and checkAnswer later reads that order. The next button works in
 * two steps, with clickTime counting presses: the first press checks the order, and any later
 * press asks the listener to move on. quiz, order, size, clickTime, showAnswer, the buttons and
 * the listener come from BaseTestFragment.
 */
package com.rentalor.zhitu.phone.ui.test;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.rentalor.zhitu.phone.R;
import com.rentalor.zhitu.phone.entity.test.Option;
import com.rentalor.zhitu.phone.util.LogUtil;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.List;

public class SortFragment extends BaseTestFragment {

    private final String TAG = "SortFragment";

    private TestActivity mActivity;
    private View mParent;
    private DragSortListView  mDslv;
    private SortArrayAdapter adapter;
    LinearLayout optionsLayout;
    private LayoutInflater inflater;
    /**
     * Turns true on the first drop, even one back onto the same row. Until then the next button
     * only shows a toast.
     */
    boolean isUserChecked;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	this.inflater=inflater;
        return container == null ? null : inflater.inflate(R.layout.fragment_sort, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mParent = getView();
        mActivity = (TestActivity) getActivity();
        optionsLayout=(LinearLayout)mParent.findViewById(R.id.options_layout);
        lastBtn=(Button)mParent.findViewById(R.id.last_question_btn);
		nextBtn=(Button)mParent.findViewById(R.id.submit_btn);
        // The list is inflated without a parent and then added to optionsLayout.
        mDslv = (DragSortListView) inflater.inflate(R.layout.dslv_fragment_main, null, false);
        adapter=new SortArrayAdapter(mActivity, R.layout.list_item_handle_left, R.id.sort_item_text, quiz.options);
        mDslv.setAdapter(adapter);
        mDslv.setDropListener(onDropListener);
        optionsLayout.addView(mDslv);

        DragSortController controller = buildController(mDslv);
        mDslv.setFloatViewManager(controller);
        mDslv.setOnTouchListener(controller);
        boolean dragEnabled = true;
        mDslv.setDragEnabled(dragEnabled);
        
        // The first question hides the back button, and the last one labels the next button for
        // submitting.
        if (order==0) {
			lastBtn.setVisibility(View.INVISIBLE);
		}
		if (order==size-1) {
			nextBtn.setText("提交");
		}
		lastBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (onTestOperateListener != null) {
					onTestOperateListener.onLast();
				}
			}
		});
		nextBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isUserChecked) {
					showCanotNextToast(mActivity);
					return;
				}
				if (onTestOperateListener != null) {
                    // clickTime rises only when a listener is set, so doSubmit never runs without
                    // one.
                    clickTime++;
					doSubmit();
				}
			}
		});
    }
    
    @Override
	protected void doSubmit() {
		// The first press checks the answer and relabels the button. Any later press calls
		// onSubmit and hides the button.
		if (clickTime==1) {
			if (order == size - 1) {
				lastBtn.setVisibility(View.GONE);
				nextBtn.setText("查看成绩");
			} else {
				nextBtn.setText("下一题");
			}
			checkAnswer();
		} else {
			onTestOperateListener.onSubmit();
			nextBtn.setVisibility(View.GONE);
		}
	}
    
    private void checkAnswer(){
    	// Correct only if the option at position i has order i + 1. Orders [1, 3, 2] fail at index
    	// 1.
    	quiz.userCorrect=true;
    	for (int i = 0; i < quiz.options.size(); i++) {
    		LogUtil.d(TAG, quiz.options.get(i).toPrintSort());
    		if ((i+1)!=quiz.options.get(i).order) {
				quiz.userCorrect=false;
				break;
			}
		}
    	
    	// For each position 1..n, finds the option whose order matches and appends its letter from
    	// idx (0 is 'A'). If option idx 2 has order 1, the string starts with "C", and a position
    	// no option claims is skipped.
    	if (showAnswer) {
    		final char C = 'A';
    		StringBuffer sb = new StringBuffer("正确顺序: ");
    		
    		for (int i = 0; i < quiz.options.size(); i++) {
    			for (Option option : quiz.options) {
    				if (i+1==option.order) {
    					sb.append((char)(option.idx + C));
    					break;
    				}
    			}
    		}
    		rightStr = sb.toString();
        	Toast.makeText(mActivity, rightStr, Toast.LENGTH_SHORT).show();
    	}
    	
    }
    
    
    private DragSortListView.DropListener onDropListener =
            new DragSortListView.DropListener() {
                @Override
                public void drop(int from, int to) {
                	isUserChecked = true;
                    // The item is removed and reinserted in the adapter's backing list, which is
                    // quiz.options.
                    if (from != to) {
                        Option item = adapter.getItem(from);
                        adapter.remove(item);
                        adapter.insert(item, to);
                    }
                }
            };

    
    /**
     * Drags start only from the handle view. Removal is off, sorting is on, and init mode 1 is
     * passed as given.
     */
    public DragSortController buildController(DragSortListView dslv) {
        DragSortController controller = new DragSortController(dslv);
        controller.setDragHandleId(R.id.sort_item_drag_handle);
        boolean mRemoveEnabled = false;
        boolean mSortEnabled = true;
        int mDragStartMode = 1;
        controller.setRemoveEnabled(mRemoveEnabled);
        controller.setSortEnabled(mSortEnabled);
        controller.setDragInitMode(mDragStartMode);
        return controller;
    }

    
    /**
     * getView defers to ArrayAdapter, which writes each option's toString() into sort_item_text.
     */
    class SortArrayAdapter extends ArrayAdapter<Option> {

        public SortArrayAdapter(Context context, int resource,
                int textViewResourceId, List<Option> objects) {
            super(context, resource, textViewResourceId, objects);
            setSubmit(false);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            return super.getView(position, convertView, parent);
        }
        
        public void setSubmit(boolean isSubmit) {
        	
        }
    }
}
