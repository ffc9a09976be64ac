7quest,0
