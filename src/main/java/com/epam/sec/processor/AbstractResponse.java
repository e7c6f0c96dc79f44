/*
 * Base class for the response types shown here, adding status and message fields to each of them.
 */
package com.epam.sec.processor;

import java.io.Serializable;

public abstract class AbstractResponse implements Serializable{

    private String status;

    private String message;

}
