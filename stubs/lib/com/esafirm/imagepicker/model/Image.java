// Stand-in for the image picker's model.Image (com.esafirm.imagepicker), which no registry serves
// here: one picked image, its path and file name, as UbahProfil reads them.
package com.esafirm.imagepicker.model;

import java.io.Serializable;

public class Image implements Serializable {
    private final String path;
    private final String name;

    public Image(String path, String name) {
        this.path = path;
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }
}
