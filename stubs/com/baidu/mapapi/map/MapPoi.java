// Stand-in for Baidu's map SDK: a tapped point of interest. It is a stand-in: its map shows no
// points of interest, so none is ever tapped.
package com.baidu.mapapi.map;

public class MapPoi {
}
