M/f.pak
6/4.s
