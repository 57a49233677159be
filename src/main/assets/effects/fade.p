fade

false

100
100

0
12

0
0
100
100
false
1
1
1
0

0
0
300
300
false
1
1
1
0

false

false

false

point

0
0
0
0
false
1
1
1
0

0
0
0
0
false
1
1
1
0

0
0
60
60
false
2
0.5
1
2
0
1

false

true
0
0
30
60
false
1
1
1
0

true
0
0
0
360
false
1
1
1
0

false

false

false

3
1
1
1
1
0

0
0
1
1
false
2
0.8
0
2
0
1

false
false
false
false
false

particle-dot
