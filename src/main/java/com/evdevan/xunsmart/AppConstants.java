/*
 * Shared static values: a user agreement address and two arrays of relation labels, eight primary
 * and sixteen extended.
 */
package com.evdevan.xunsmart;

public class AppConstants {

    public static String userAgreementUrl = "https://app.kidswatch.example/getUserAgreement";
    public static String[] primaryRelationNames = {"爸爸", "妈妈", "爷爷", "奶奶", "外公", "外婆", "姥爷", "姥姥"};
    public static String[] extendedRelationNames = {"伯伯", "伯母", "叔叔", "婶婶", "姑父", "姑妈", "姨夫", "姨妈", "舅舅", "舅妈", "干爸", "干妈", "哥哥", "姐姐", "弟弟", "妹妹"};

}
