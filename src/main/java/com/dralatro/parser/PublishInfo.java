/*
 * Plain holder for the publishing fields that TutorParser decodes from a 14-byte header block: two
 * shorts, two bytes, then four shorts.
 */
package com.dralatro.parser;

import java.io.Serializable;

public class PublishInfo implements Serializable{

	public static final int OBJECT_SIZE = 14;
	
    public short id_subject;		//科目
    public short id_grade;			//年级
    public byte id_publish_version;	//教版版本
    public byte id_print_version;	//印次
    public short[] id_publish_firm=new short[4];		//出版单位
}
