package com.welreren.oms.datatype;

import java.net.URL;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interface for a DataTypeRecognizer.
 * 
 * Each instance of a DataTypeRecognizer is fully 
 * responsible for the computation of its DataTypeResults.
 */
public interface DataTypeRecognizer {

    @NotNull
    List<DataTypeResult> recognize(byte[] aHeader, @Nullable URL aUrl) throws DataTypeRecognizerException;
}
