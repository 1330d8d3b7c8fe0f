package com.obvenia.ostrovki.stoimost_avto;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class AccountTest extends AppTest {

    @Test
    public void addFirstCarThenStatisticPicksIt() throws Exception {
        String login = signedInWithCar();
        assertEquals("Лада", car(login).get("name"));
    }
}
