/*
 * Shared constants for the tutor app: storage paths, preference file names and keys, size and
 * count limits, data and question type codes, entry modes and font sizes. Every member is static
 * final with no behavior. The primitive and String values are compile-time constants, so Java
 * copies them into the classes that read them, and changing one means recompiling those classes.
 */
package com.dralatro.tutor.phone;

public class TutorConstant {

    /**
     * Both storage roots are absolute paths ending in '/', so file names can be appended directly.
     */
    public static final String EXTERNAL_STORAGE="/mnt/extsd/";
    public static final String INTERNAL_DATA_STORAGE="/system/dralatro/";

    //----------数据管理界面需要配置---------
    /** 共享文件名 */
    public static final String SHARED_PREFERENCE_FILE = "ini";
    public static final String SHARED_PREFERENCE_CHI_FILE = "chi";
    public static final String SHARED_PREFERENCE_MATH_FILE = "mth";
    
    // 最多保存的时间次数
    public static final int CHAPTER_ENTER_MAX_TIMES = 999;
    // 最多保存的总时间
    public static final int CHAPTER_ENTER_MAX_TIME_LEN = 5940;
    public static final int MILLIS_PER_SECOND = 1000;
    
    /** 最大数据大小 */
    public static final int DATA_MAX_SIZE=100 * 1024 * 2;
    /** 目录标题最大尺寸 */
    public static final int SECTNAME_MAX_SIZE = 128 * 2;
    
    
    //----------加载过程需要的配置---------
	public static final String CHINESE_DATA = "Tutor/TracingData.bin";
	/**
	 * These data paths are relative, unlike the absolute storage roots above.
	 */
	public static final String PINYIN_DATA = "Tutor/learnSpell.pin";
	
    /** md5值字符串长度(含结束符) */
    public static final int MD5_DATA_LEN=2*16+1;  
    
	/**
	 * Evaluates to 10485760.
	 */
	public static final int MIN_DISK_SPACE_SIZE = 10 * 1024 * 1024; 
	
	/** 第一级目录标记 */
	public static final int CHAPTER_CATALOG = 1;	
	/** 第二级目录标记 */
	public static final int CONTENT_CATALOG = 2;
	/** 第三级目录标记 */
	public static final int EXERCISE_CATALOG = 3;
	public static final int HANG_CHAPTER_CATALOG = 4;
	/** 最近进入的数据标记 */
	public static final String KEY_LAST_ENTER_CATALOG = "ctlg";
	/**
	 * Changing the string of a stored key means values saved under the old string are no longer
	 * found.
	 */
	public static final String KEY_LAST_ENTER_CATALOG_IDX = "ctlgIdx";
	
     /**
      * This is the same '|' character that SpellWords.setContent splits spell items on.
      */
     public static final String KEY_LAST_ENTER_SEPARATOR = "|";
     public static final String KEY_LAST_ENTER_MODULE = "mdl";
     public static final String KEY_LAST_ENTER_CONTENT_POS = "cntPos";
     public static final String KEY_LAST_ENTER_CONTENT_IDX = "cntIdx";
     
     public static final String KEY_LAST_ENTER_FILE = "fl";
     public static final String KEY_LAST_ENTER_OLD_FILE_IDX = "fi";
     public static final String KEY_LAST_ENTER_FILE_NUM = "fn";
    
    /** 最多保存的最近浏览数量 */
    public static final int LAST_ENTER_FILE_NUM = 12;

    public static final String KEY_CHAPTER_IDX = "chapterIdx";
    public static final String KEY_CONTENT_IDX = "contentIdx"; 
    
    /** 粗细线练习 */
    public static final int DATA_TYPE_NORMAL = 0;
    /** 跳级练习 */
    public static final int DATA_TYPE_JUMP = 50;

    /** 学习 */
	public static final int DATA_TYPE_TRAIN_STUDY = 40;
    /** 练习 */	
	public static final int DATA_TYPE_TRAIN_EXERCISE = 41;
	/** 测试 */
	public static final int DATA_TYPE_TRAIN_EXAM = 42;
	
    /** 拼音跟踪写 */
    public static final int DATA_TYPE_SPELL = 100;
    /** 汉字跟踪写 */
    public static final int DATA_TYPE_SPELL_CHI = 101;
    /** 益智小游戏 */
    public static final int DATA_TYPE_GAME = 102;
    /** Flash演示 */
    public static final int DATA_TYPE_FLASH = 110;
    /** Video外部播放 */
    public static final int DATA_TYPE_VIDEO = 111;
    
    /** 正常打开 */
    public static final int ENTER_NORMAL = 0;
    /** 文件管理器打开 */
    public static final int ENTER_FROM_FILE_MANAGER = 1;
	/** 计划功能打开 */
	public static final int ENTER_FROM_PLAN = 2;
	
    // 0：语文 1：数学
    public static final int TUTOR_CHINESE=0;
    public static final int TUTOR_MATH=1;

    /** 数据题型 */
    public static final int DATA_TYPE_EXAM = 20;			//模拟测试
	/**
	 * Every DATA_TYPE_ value in this class is distinct: 0, 20 to 27, 30, 40 to 42, 50, 100 to 102,
	 * 110, 111, 200, 201, 220 and 250. DATA_TYPE_SPELL and DATA_TYPE_SPELL_CHI equal the chars 'd'
	 * and 'e' that SpellWords reads from its data header.
	 */
	public static final int DATA_TYPE_CHOICE = 21;		    //选择
	public static final int DATA_TYPE_CHOICE_MUL = 22;		//多项选择
	public static final int DATA_TYPE_FILL_NORAML = 23;	    //填空
	public static final int DATA_TYPE_FILL_NO_SCORE = 24;   // 填空：无评分
	public static final int DATA_TYPE_FILL_NO_ANS = 25;	//填空：无标准答案
	public static final int DATA_TYPE_JUDGE = 26;			//判断
	public static final int DATA_TYPE_CLOZE = 27;			//完形填空
    public static final int DATA_TYPE_TUTOR=30;	    // 数学游戏
    

    public static final int MODULE_LIST_FONT_SIZE=24;

    public static final int WORD_CHI_FONT_SIZE=32;
    
    public static final int QST_MAX_NUM = 200;
    public static final int QST_ANS_MAX_NUM = 500;
    public static final int QST_CATALOG_MAX_NUM = 100;
    
    //模拟考试 INFOID
    public static final int DATA_TYPE_MOD_NORMAL = 200;
    public static final int DATA_TYPE_MOD_QST = 201;
    public static final int DATA_TYPE_MOD_EXAM = 220;		//测试
    public static final int DATA_TYPE_MOD_JUMP = 250;
    
    /**
     * 0x4021 is 16417 in decimal.
     */
    public static final int MODULE_ID_WORDS_STUDY = 0x4021;
    
  	public static final int MIN_MILLS_DELAY_TO_WORK=300;//单位毫秒
	
    public static final String KEY_EXIT_MAIN_ACTIVITY = "exitMainActivity";
    public static final String KEY_EXIT_CHAPTER_ACTIVITY = "exitChapterActivity";
    public static final String KEY_EXIT_CONTENT_ACTIVITY = "exitContentActivity";
    
    /** 闪光识字权限状态 */
    public static final String SHARED_USER_STATUS="tutor_user";

    //--------------------------------------
    
  	// 题库界面 常量定义
  	public static final String KEY_FIRST_SHOW_HINT_TEXT = "text_hint";
  	public static final String KEY_FIRST_SHOW_HINT_DRAFT = "draft_hint";

}
