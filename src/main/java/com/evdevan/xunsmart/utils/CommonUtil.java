/*
 * Provides small static helpers: building display names from a contact group, reading a whole file
 * into memory, and testing a string for CJK ideographs only.
 */
package com.evdevan.xunsmart.utils;

import android.content.Context;

import com.jalderel.robot.R;
import com.evdevan.xunsmart.bean.ContactGroup;
import com.evdevan.xunsmart.bean.DeviceInfo;
import com.evdevan.xunsmart.bean.FamilyMember;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.regex.Pattern;

public class CommonUtil {
    /**
     * Returns the first member's nickname followed by the family_suffix string; a group with no
     * members yields the suffix alone.
     */
    public static String buildFamilyName(ContactGroup group, Context context) {
        StringBuilder nameBuilder = new StringBuilder();
        if (group.getMembers().size() > 0) {
            nameBuilder.append(group.getMembers().get(0).getNickName());
        }
        nameBuilder.append(context.getString(R.string.family_suffix));
        return nameBuilder.toString();
    }

    /**
     * Lists member nicknames and then contact names, each followed by a space. For example,
     * members A and B with contact C give "A B C ", trailing space included.
     */
    public static String buildMemberNames(ContactGroup group, Context context) {
        StringBuilder nameBuilder = new StringBuilder();
        if (group.getMembers().size() > 0) {
            for (DeviceInfo familyMember : group.getMembers()) {
                nameBuilder.append(familyMember.getNickName());
                nameBuilder.append(" ");
            }
        }
        for(FamilyMember member : group.getContacts()){
            nameBuilder.append(member.getName());
            nameBuilder.append(" ");
        }
        return nameBuilder.toString();
    }

    public static byte[] readFileBytes(File file) throws IOException {
        FileInputStream fis = new FileInputStream(file);
        // The buffer is sized from the file length cast to int, and it is filled by a single read
        // call.
        byte[] buf = new byte[(int) file.length()];
        fis.read(buf);
        fis.close();
        return buf;
    }

    public static boolean isChineseOnly(String str){
        // The pattern covers U+4E00 to U+9FA5 with "*", so an empty string matches and gives true,
        // while digits, letters or punctuation give false.
        Pattern pattern = Pattern.compile("[\u4E00-\u9FA5]*");
        return pattern.matcher(str).matches();
    }
}
