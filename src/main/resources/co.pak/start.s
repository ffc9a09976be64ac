M/t.pak
6/1.s
