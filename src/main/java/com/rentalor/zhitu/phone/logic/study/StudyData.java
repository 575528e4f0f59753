/*
 * Keeps an ordered playlist of course items (lectures, sections and chapters) as string tags of
 * the form type-id. Each type has a map from tag to item, and point is a cursor into the list.
 * Callers add items in display order, move the cursor with make, and read the current item back
 * through the getCur methods. Only the getter that matches the current tag's type returns the
 * item; the other two return null.
 */
package com.rentalor.zhitu.phone.logic.study;

import com.rentalor.zhitu.phone.entity.course.Chapter;
import com.rentalor.zhitu.phone.entity.course.Lecture;
import com.rentalor.zhitu.phone.entity.course.Section;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class StudyData {
	
	/**
	 * Tags are kept in insertion order. Adding the same item twice stores its tag twice, while the
	 * map keeps only the later object.
	 */
	public List<String> list;
	public List<String> sList;
	public List<String> cList;
	private HashMap<String, Lecture> lecMap;
	private HashMap<String,Chapter> chaMap;
	private HashMap<String,Section> secMap;
	
	public int point;

	public StudyData(){
		cList = new LinkedList<String>();
		list = new LinkedList<String>();
		point = 0;
		lecMap = new HashMap<String, Lecture>();
		chaMap = new HashMap<String, Chapter>();
		secMap = new HashMap<String, Section>();
	}
	
	public void addLecture(Lecture lecture){
		list.add("lecture-"+lecture.lectureId);
		lecMap.put("lecture-"+lecture.lectureId, lecture);
	}
	
	public void addSection(Section section){
		list.add("section-"+section.sectionId);
		secMap.put("section-"+section.sectionId, section);
	}
	
	public void addChapter(Chapter chapter){
		list.add("chapter-"+chapter.chapterId);
		chaMap.put("chapter-"+chapter.chapterId, chapter);
	}
	
	/**
	 * Changed items are tracked apart from the playlist, and clean leaves this list untouched.
	 */
	public void addChangeLecture(String id){
		cList.add("lecture-"+id);
	}
	
	public void addChangeSection(String id){
		cList.add("section-"+id);
	}
	
	public void addChangeChapter(String id){
		cList.add("chapter-"+id);
	}
	
	/**
	 * Moves the cursor to the first index that holds this lecture's tag. If the tag is absent,
	 * point keeps its previous value.
	 */
	public void make(Lecture lecture){
		String cur = "lecture-"+lecture.lectureId;
		for(int i=0;i<list.size();i++){
			if(cur.equals(list.get(i))){
				point = i;
				break;
			}
		}
	}
	
	public void make(Section section){
		String cur = "section-"+section.sectionId;
		for(int i=0;i<list.size();i++){
			if(cur.equals(list.get(i))){
				point = i;
				break;
			}
		}
	}
	
	public void make(Chapter chapter){
		String cur = "chapter-"+chapter.chapterId;
		for(int i=0;i<list.size();i++){
			if(cur.equals(list.get(i))){
				point = i;
				break;
			}
		}
	}
	
	public void clean(){
		list.clear();
		lecMap.clear();
		chaMap.clear();
		secMap.clear();
		point = 0;
	}
	
	/**
	 * With an empty list, point is 0 and this get throws IndexOutOfBoundsException.
	 */
	public String getCur(){
		return list.get(point);
	}
	
	public String getTag(int index){
		return list.get(index);
	}
	
	public Lecture getCurLecture(){
		return lecMap.get(list.get(point));
	}
	
	public Lecture getLecture(String tag){
		return lecMap.get(tag);
	}

	public Chapter getChapter(String tag){
		return chaMap.get(tag);
	}
	
	public Chapter getCurChapter(){
		return chaMap.get(list.get(point));
	}
	
	public Section getSection(String tag){
		return secMap.get(tag);
	}
	
	public Section getCurSection(){
		return secMap.get(list.get(point));
	}
	
}
