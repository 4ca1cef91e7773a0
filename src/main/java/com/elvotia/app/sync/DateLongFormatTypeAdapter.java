/*
 * Makes Gson write a Date as its epoch-millisecond number and read one back the same way; for
 * example, 1500000000000 round-trips to the same instant. A null Date is written as JSON null.
 */
package com.elvotia.app.sync;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Date;

public class DateLongFormatTypeAdapter extends TypeAdapter<Date> {

    DateLongFormatTypeAdapter() {
    }

    @Override
    public void write(JsonWriter out, Date value) throws IOException {
        if (value != null) {
            out.value(value.getTime());
        } else {
            out.nullValue();
        }
    }

    @Override
    public Date read(JsonReader in) throws IOException {
        return new Date(in.nextLong());
    }
}
