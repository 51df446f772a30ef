/*
 * Parses the first length bytes of a buffer and returns a status code.
 */
package com.obrozo.connection;

interface StreamParser
{
    int parse(byte buffer[], int length);
}
