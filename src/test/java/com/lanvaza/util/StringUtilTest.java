/*
 * Table-driven checks of StringUtil.isEmail and isMobilePhone, passing each input as the assertion
 * message so a failing case names itself.
 */
package com.lanvaza.util;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StringUtilTest {

    @Test
    public void emailAddresses() {
        // Surrounding spaces and upper case are accepted, as are plus signs and multi-part
        // domains.
        for (String email : new String[]{"li.lei@example.com", "han_mei+today@mail.sina.com.cn",
                " A.B@Example.CN "}) {
            assertTrue(email, StringUtil.isEmail(email));
        }
        for (String text : new String[]{null, "", "   ", "li.lei", "li.lei@example", "@example.com",
                "li lei@example.com", "li.lei@@example.com", "li.lei@.com", "li.lei@example.c",
                "13800138000"}) {
            assertFalse(text, StringUtil.isEmail(text));
        }
    }

    @Test
    public void mobilePhoneNumbers() {
        // Eleven digits starting with 1, optionally after +86 or 86 and split by spaces or dashes.
        for (String phone : new String[]{"13800138000", "19912345678", "+86 138-0013-8000",
                "8615912345678"}) {
            assertTrue(phone, StringUtil.isMobilePhone(phone));
        }
        // Rejects a 12 prefix, ten or twelve digits, landline and foreign formats, and letters.
        for (String text : new String[]{null, "", "12800138000", "1380013800", "138001380000",
                "010-12345678", "+1 415 555 0100", "li.lei@example.com", "1380013800a"}) {
            assertFalse(text, StringUtil.isMobilePhone(text));
        }
    }
}
