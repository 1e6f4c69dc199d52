/*
 * Empty base type for the per-refer payloads that Card.source holds.
 */
package com.lanvaza.client.model;

import java.io.Serializable;

public class Source implements Serializable {
}
