// Stand-in for the Playhaven SDK (not served by any registry): only the members this project calls.
package com.playhaven.src.publishersdk.content;

// Content fetched for a placement. A blank ad carries nothing.
public class PHContent {
}
