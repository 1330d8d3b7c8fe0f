package com.obvenia.ostrovki.stoimost_avto;

import android.content.Intent;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class AccountTest extends AppTest {

    @Test
    public void signInWithoutCarOpensAutoAdd() throws Exception {
        String login = newUser();
        Login l = start(Login.class, null);
        type(l, R.id.et_login, login);
        type(l, R.id.et_pass, "password1");
        l.onAutorisire(null);
        Intent next = next(l);
        assertEquals(AutoAdd.class.getName(), next.getComponent().getClassName());
        assertEquals(Integer.parseInt(user(login).get("_id")), prefs().getInt(str(R.string.APP_PREFERENCES_GLOBAL_ID), -1));
    }

    @Test
    public void addFirstCarThenStatisticPicksIt() throws Exception {
        String login = signedInWithCar();
        assertEquals("Лада", car(login).get("name"));
    }
}
