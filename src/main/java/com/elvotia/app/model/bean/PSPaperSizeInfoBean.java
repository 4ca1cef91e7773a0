package com.elvotia.app.model.bean;

import com.elvotia.app.model.PSPaperSize;
import com.elvotia.app.model.PSPaperSizeGroup;

/**
 * A paper size row together with its group row.
 */
public class PSPaperSizeInfoBean {
    public PSPaperSize paperSize;
    public PSPaperSizeGroup paperSizeGroup;
}
