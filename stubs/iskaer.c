/* Stand-in for the native library iskaer (the maker's, not served): empty, since nothing of it is called. */
