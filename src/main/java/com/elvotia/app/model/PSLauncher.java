/*
 * Identifies a component by package and class name, with value equality so equal instances match
 * in maps and sets.
 */
package com.elvotia.app.model;

import java.util.Objects;

public class PSLauncher {

    public String packageName;
    public String className;

    @Override
    public boolean equals(Object o) {

        if (this == o)
            return true;
        if (!(o instanceof PSLauncher)) {
            return false;
        }
        PSLauncher that = (PSLauncher) o;
        // Each name matches when both are null or both are equal strings; hashCode uses the same
        // two fields.
        return (this.packageName == that.packageName || (this.packageName != null && this.packageName.equals(that.packageName))) &&
                (this.className == that.className || (this.className != null && this.className.equals(that.className)));
    }

    @Override
    public int hashCode() {
        return Objects.hash(packageName, className);
    }
}
