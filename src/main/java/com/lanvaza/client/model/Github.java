/*
 * Source subtype with no fields, built for github-referred cards.
 */
package com.lanvaza.client.model;

public class Github extends Source {
}
