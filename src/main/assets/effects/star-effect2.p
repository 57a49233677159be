star

false

600
600

0
10

0
0
8
8
false
1
1
1
0

0
0
600
600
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
18
18
false
1
1
1
0

false

true
0
0
10
30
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
0.6
1
0

0
0
1
1
false
2
1
0
2
0
1

false
false
false
false
false

particle-star
