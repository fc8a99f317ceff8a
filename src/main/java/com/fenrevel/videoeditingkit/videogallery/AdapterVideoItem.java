package com.fenrevel.videoeditingkit.videogallery;

// TEMP-STUB
public class AdapterVideoItem {
}
