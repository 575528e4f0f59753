/*
 * Shows the stored search history and starts SearchActivity with a keyword that the user picks
 * from the list or types in. onResume reloads the history from DbManager through getDate, which
 * builds a new MyAdpater and switches between the list with its delete bar and the empty layout.
 * Tapping a history row or pressing Enter in the edit box first calls booleanAddserch, which sets
 * the shared addTag field. Only then is addTag put into the intent, so that call must come first.
 */
package com.rentalor.zhitu.phone.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.rentalor.zhitu.phone.R;
import com.rentalor.zhitu.phone.ZhituApplication;
import com.rentalor.zhitu.phone.db.DbManager;
import com.rentalor.zhitu.phone.util.CommonUtil;
import com.rentalor.zhitu.phone.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class SearchStartActivity extends Activity {
	
	private String TAG = "SearchStartActivity"; 
	private ZhituApplication app;
	private RelativeLayout searchlayout,deletelayout;
	

	private EditText   searchEdit;
	private ImageView  searchclearBtn;
    private Button     deletebtn;
	private List<String> searchList;
	public  DbManager dbManager;
	private ListView searchListView;
	private String keyWord;
	private MyAdpater adapter;
	private TextView searchTxt;
	/**
	 * "1" when the keyword is not in the loaded history, "2" when it is; booleanAddserch
	 * recomputes it before each launch.
	 */
	private String  addTag = "1";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.course_searchstart);
		app = (ZhituApplication) getApplication();
	    dbManager = new DbManager(getApplicationContext());
		initView();
		app.addActivity(this);
	}

	private void initView(){
		searchEdit = (EditText) findViewById(R.id.search_edit);
		deletebtn=(Button) findViewById(R.id.deletebtn);
		deletelayout=(RelativeLayout) findViewById(R.id.deletelayout);
		searchlayout=(RelativeLayout) findViewById(R.id.nosearchlayou);//无列表
		searchListView=(ListView) findViewById(R.id.listView1);
		
		//点击编辑框时显示清除按钮
		searchEdit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				searchclearBtn.setVisibility(View.VISIBLE);
			}
			
		});
		
		searchEdit.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean returnvalue = false;
				// Only the key-up of Enter triggers a search, so one press starts one search; any
				// other key returns false and reaches the edit box as usual.
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
					clickSearch();
					returnvalue = true;
				}
				return returnvalue;
			}
		});
		
		searchclearBtn = (ImageView) findViewById(R.id.search_clear);
		searchclearBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				searchEdit.setText("");
			}

		});

		searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// The keyword is taken from searchList itself, so addTag always comes out as "2"
				// on this path.
				booleanAddserch(searchList.get(position));
				Intent intent = new Intent();
				intent.setClass(SearchStartActivity.this, SearchActivity.class);
				intent.putExtra("keyWord", searchList.get(position));
				intent.putExtra("addTag",addTag);
				startActivity(intent);
				overridePendingTransition(R.anim.my_course_activity_in, R.anim.laucher_activity_left);
			
			}
		});
		
		deletebtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// After the history table is wiped, getDate reloads the now empty list and
				// switches to the no-history layout.
				dbManager.clearMySearch();
				getDate();
			}
		});
		
	}
	
	@Override
	protected void onResume() { 
		
		super.onResume();
		// Reloading here means the history list is refreshed each time the user comes back from
		// SearchActivity.
		getDate();
		StatService.onResume(this);
	}

	
	/**
	 * Reads the history from dbManager, hands the list to a new adapter and shows the delete bar
	 * only when there is at least one entry. Row clicks and booleanAddserch read the same
	 * searchList field.
	 */
	private void  getDate(){
		searchList = new ArrayList<String>();
		searchList= dbManager.getMySearch();
		adapter = new MyAdpater(SearchStartActivity.this, searchList);
		searchListView.setAdapter(adapter);
		
		if(searchList.size()==0){
			deletelayout.setVisibility(View.GONE);
			searchlayout.setVisibility(View.VISIBLE);
		}else{
			deletelayout.setVisibility(View.VISIBLE);
			searchlayout.setVisibility(View.GONE);
		}
	}
	
	class MyAdpater extends BaseAdapter{
		public LayoutInflater flater;
		public  List<String> list;
		public MyAdpater(Context context ,List<String> strings){
			flater = LayoutInflater.from(context);
			list = strings;
		}
	
		public int getCount() {
			return list.size();
		}
	
		public Object getItem(int position) {
			return list.get(position);
		}
	
		public long getItemId(int position) {
			return position;
		}
	
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder = null;
			// A row is inflated from searitem only when no recycled view is passed in; a recycled
			// row reuses the TextView cached in its Holder tag.
			if(convertView == null){
				holder = new Holder();
				convertView = flater.inflate(R.layout.searitem, null);
				holder.textView = (TextView) convertView.findViewById(R.id.textView1);
				convertView.setTag(holder);
			}else{
				holder = (Holder) convertView.getTag();
			}
			holder.textView.setText(list.get(position));
			return convertView;
		}
	
		class Holder{
			TextView textView;
		}
	
	}
	
	/**
	 * 关键字已在搜索历史中时addTag为"2"，否则为"1"
	 */
	public void booleanAddserch(String word){
		// An empty history leaves "1". Example: with history ["java","c"], the word "c" gives "2"
		// and "go" gives "1".
		addTag="1";
		for(int i=0;i<searchList.size();i++){
			if(word.equals(searchList.get(i))){
				addTag="2";
				break;
			}else{
				addTag="1";
			}
		}
	}
	
	/**
	 * 关键字查询
	 */
	private void clickSearch(){
		try{
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			// getCurrentFocus can return null when no view has focus; the catch keeps that from
			// stopping the search.
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// With no network only a toast is shown and the edit box text is not read.
		boolean netAvilable = CommonUtil.isNetworkAvilable(getApplicationContext());
		if(netAvilable){
			String keyWordEdit = searchEdit.getText().toString();
			// Surrounding spaces are dropped, so " java " searches "java" and input made only of
			// spaces counts as empty.
			keyWord = keyWordEdit.trim();
			if(StringUtil.isEmpty(keyWord)){
				Toast.makeText(SearchStartActivity.this, "请输入关键字！", Toast.LENGTH_SHORT).show();
			}else{
				booleanAddserch(keyWord);
				Intent it=new Intent();
				it.setClass(SearchStartActivity.this,SearchActivity.class);
				it.putExtra("keyWord",keyWord);
				it.putExtra("addTag",addTag);
				startActivity(it);
				overridePendingTransition(R.anim.my_course_activity_in, R.anim.laucher_activity_left);

			}
			
		}else{
			Toast.makeText(this, "请检查网络连接!", Toast.LENGTH_SHORT).show();
		}
		
	 }
			
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onPause() { 
		super.onPause();
		// Pairs with StatService.onResume in onResume.
		StatService.onPause(this);
	}
}
