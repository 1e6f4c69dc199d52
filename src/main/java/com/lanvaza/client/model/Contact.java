/*
 * Contact holds a person's name, emails and phone numbers. It is built from a database row or from
 * a LocalContact, and it is stored as JSON inside Card's invitees. Display helpers pick a name, a
 * destination and an avatar by falling back in a fixed order: name, then first email, then first
 * phone. getPinYin caches the spelling of the display name's first character in spell, and
 * getLetter upper-cases its first letter for grouping.
 */
package com.lanvaza.client.model;

import android.database.Cursor;

import com.lanvaza.common.PinyinUtil;
import com.lanvaza.data.model.LocalContact;
import com.lanvaza.util.LogUtil;
import com.lanvaza.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class Contact implements Serializable, Cloneable {
    public static final String[] AVATAR_PATHS = {
            "assets://images/default_avatar1.png",
            "assets://images/default_avatar2.png",
            "assets://images/default_avatar3.png",
            "assets://images/default_avatar4.png",
            "assets://images/default_avatar5.png",
            "assets://images/default_avatar6.png"
    };

    public String _id;
    public String kind;
    public String fn;
    public String nickname;
    public ArrayList<String> emails = new ArrayList<String>();
    public ArrayList<String> tels = new ArrayList<String>();
    public boolean isJoined = true;
    public String photo;
    public String gender;
    public Date bday;
    public Date lastInviteDate;
    public String spell;
    public Date createdAt;
    public Date updatedAt;

    /**
     * Each non-blank argument replaces its whole list with that one value. A blank or null
     * argument leaves the matching list unchanged.
     */
    public void updateInfo(String email, String tel) {
        if (StringUtil.isNotBlank(email)) {
            emails.clear();
            emails.add(email);
        }

        if (StringUtil.isNotBlank(tel)) {
            tels.clear();
            tels.add(tel);
        }
    }

    /**
     * The copy is shallow, so it shares the emails and tels lists with the original.
     */
    @Override
    public Contact clone() {
        Contact clone = null;
        try {
            clone = (Contact) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return clone;
    }

    /**
     * Reads only the columns below. Fields such as bday, spell and the timestamps stay unset.
     */
    public static Contact fromCursor(Cursor cursor) {
        Contact contact = new Contact();

        contact._id = cursor.getString(cursor.getColumnIndex("id"));
        contact.kind = cursor.getString(cursor.getColumnIndex("kind"));

        contact.fn = cursor.getString(cursor.getColumnIndex("fn"));

        contact.nickname = cursor.getString(cursor.getColumnIndex("nick_name"));

        contact.photo = cursor.getString(cursor.getColumnIndex("photo"));

        contact.gender = cursor.getString(cursor.getColumnIndex("gender"));

        String strEmails = cursor.getString(cursor.getColumnIndex("emails"));
        ArrayList<String> emailLst = new ArrayList<String>();
        if (StringUtil.isNotBlank(strEmails)) {
            String[] emails = strEmails.split(",");
            for (String e : emails)
                if (StringUtil.isNotBlank(e))
                    emailLst.add(e);
        }
        contact.emails.addAll(emailLst);

        String strTels = cursor.getString(cursor.getColumnIndex("tels"));
        ArrayList<String> telsLst = new ArrayList<String>();
        if (StringUtil.isNotBlank(strTels)) {
            String[] tels = strTels.split(",");
            for (String t : tels)
                if (StringUtil.isNotBlank(t))
                    telsLst.add(t);
        }
        contact.tels.addAll(telsLst);

        // A stored 0 means never invited and becomes null.
        long lastInviteInMilli = cursor.getLong(cursor.getColumnIndex("last_invite"));
        contact.lastInviteDate = lastInviteInMilli == 0 ? null : new Date(lastInviteInMilli);
        return contact;
    }

    public static Contact fromLocalContact(LocalContact local) {
        Contact contact = new Contact();
        contact.fn = local.name;
        if (local.email != null) contact.emails.add(local.email);
        // Keeps digits only. For example, "+86 138-0000" becomes "861380000".
        if (local.phone != null) contact.tels.add(removeUselessLetter(local.phone));
        return contact;
    }

    /**
     * Falls back from fn to the first email, then the first phone. It returns " " when all three
     * are empty, so callers never get null from the lists.
     */
    public String getDisplayName() {
        return StringUtil.isNotBlank(fn) ? fn :
                !emails.isEmpty() ? emails.get(0) :
                        !tels.isEmpty() ? tels.get(0) : " ";
    }

    public String getDestination() {
        return !emails.isEmpty() ? emails.get(0) : !tels.isEmpty() ? tels.get(0) : "";
    }

    public String getDefaultAvatarPath() {
        String avatar = AVATAR_PATHS[0];
        if (StringUtil.isBlank(photo)) {
            if (emails.isEmpty()) {
                if (!tels.isEmpty()) {
                    long phone = 0;
                    try {
                        // A phone that fails to parse, for example one that is too long for a
                        // long, leaves phone at 0. That selects AVATAR_PATHS[0].
                        phone = Long.parseLong(tels.get(0));
                    } catch (Exception e) {
                        LogUtil.e("Invitee", "parse phone error", e);
                    }
                    avatar = AVATAR_PATHS[(int) (phone % 6)];
                }
            } else {
                avatar = AVATAR_PATHS[emails.get(0).length() % 6];
            }
        } else
            avatar = photo;
        return avatar;
    }

    /**
     * Computed once and cached in spell, so later changes to fn or emails do not update it until
     * spell is reset to null. A blank display name gives "#".
     */
    public String getPinYin() {
        if (spell == null) {
            if (StringUtil.isNotBlank(getDisplayName())) {
                spell = PinyinUtil.converterToSpell(getDisplayName().substring(0, 1));
            } else {
                spell = "#";
            }
        }
        return spell;
    }

    /**
     * Returns " " when the spelling is empty. Otherwise it returns the upper-cased first
     * character, for example "#" or "Z".
     */
    public String getLetter() {
        String letter = " ";
        if (getPinYin() != null && getPinYin().length() > 0) {
            letter = getPinYin().substring(0, 1);
        }
        return letter.toUpperCase();
    }

    private static String removeUselessLetter(String phone) {
        StringBuilder sb = new StringBuilder();
        int len = phone.length();
        for (int i = 0; i < len; i++) {
            char c = phone.charAt(i);
            if (c >= '0' && c <= '9') {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
