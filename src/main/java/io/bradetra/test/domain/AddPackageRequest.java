/*
 * Request carrying a package name; its only constructor always sets the type to the fixed marker
 * INVALID.
 */
package io.bradetra.test.domain;

public class AddPackageRequest {

    private static final String INVALID_PACKAGE_TYPE = "INVALID";

    private String name;
    private String type;

    public AddPackageRequest(String packageName) {
        this.name = packageName;
        this.type = INVALID_PACKAGE_TYPE;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
