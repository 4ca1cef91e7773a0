/*
 * Builds a placeholder string from id, a literal percent sign plus the id zero-padded to three
 * digits, so id 7 gives "%007".
 */
package com.elvotia.app.model;

public class PSTemplatePattern {

    public final static String FORMAT = "%%%03d";
    public final static String REGEX = "%\\d{3}|\'"; // ex: %001, %099 or %321, or a single quote

    public int id;
    public String pattern;
    public String type;
    private String template;

    /**
     * getTemplate returns null until this has run.
     */
    public void buildTemplate(){
        template = String.format(FORMAT, id);
    }

    public String getTemplate() {
        return template;
    }
}
