package com.mivorio.dev873048.app1064954;
